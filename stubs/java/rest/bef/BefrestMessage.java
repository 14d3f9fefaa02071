// Stand-in for the Befrest push service SDK: one message delivered to the app.
package rest.bef;

public class BefrestMessage {
    private final String data;

    public BefrestMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
