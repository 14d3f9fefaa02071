/*
 * Carries one command string, with a getter and no setter.
 */
package org.telegram.hojjat.DTOS.push;

public class ControlMessageDTO {

    private String command;

    public String getCommand(){
        return command;
    }

}
