// Stand-in for the messenger core: its wire types, with the fields our files read. Stored types
// (users, chats, messages and what they hold) serialize into a NativeByteBuffer as their
// constructor number followed by their fields; a constructor number of 0 stands for null.
package org.telegram.tgnet;

import java.util.ArrayList;

/**
 * Holds the wire types as nested classes. Each stored type has a static TLdeserialize that takes a
 * constructor number the caller has already read, builds the matching object and fills it through
 * readParams, and a serializeToStream that writes the same fields in the same order. Nested
 * objects and lists go out through writeObject and writeVector and come back through the child's
 * TLdeserialize, so a change to the field order on one side must be matched on the other.
 */
public class TLRPC {

    /**
     * A constructor number of 0 marks null only in this stub; the library's wire objects mark
     * absent optional fields with bits of a flags word instead.
     */
    private static void writeObject(NativeByteBuffer stream, TLObject object) {
        if (object == null) {
            stream.writeInt32(0);
        } else {
            object.serializeToStream(stream);
        }
    }

    private static void writeVector(NativeByteBuffer stream, ArrayList<? extends TLObject> objects) {
        // Only the element count is written here; the library writes the vector constructor number
        // before the count, and its readers expect it.
        stream.writeInt32(objects.size());
        for (TLObject object : objects) {
            writeObject(stream, object);
        }
    }

    private static RuntimeException unknown(String type, int constructor) {
        return new RuntimeException(String.format("can't parse magic %x in %s", constructor, type));
    }

    /**
     * Overrides neither readParams nor serializeToStream, so in this stub an error reads and
     * writes nothing; the library's error object reads and writes its code and text.
     */
    public static class TL_error extends TLObject {
        public int code;
        public String text;

        public TL_error() {
        }

        public TL_error(int code, String text) {
            this.code = code;
            this.text = text;
        }
    }

    public static class FileLocation extends TLObject {
        public static int constructor = 0x7a000001;
        public long volume_id;
        public int local_id;

        public static FileLocation TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            if (constructor == 0) {
                return null;
            }
            if (constructor != FileLocation.constructor) {
                if (exception) {
                    throw unknown("FileLocation", constructor);
                }
                return null;
            }
            FileLocation result = new FileLocation();
            result.readParams(stream, exception);
            return result;
        }

        @Override
        public void readParams(NativeByteBuffer stream, boolean exception) {
            volume_id = stream.readInt64(exception);
            local_id = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(volume_id);
            stream.writeInt32(local_id);
        }
    }

    public static class PhotoSize extends TLObject {
        public static int constructor = 0x7a000002;
        public String type;
        public FileLocation location;
        public int w;
        public int h;
        public int size;

        public static PhotoSize TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            if (constructor == 0) {
                return null;
            }
            if (constructor != PhotoSize.constructor) {
                if (exception) {
                    throw unknown("PhotoSize", constructor);
                }
                return null;
            }
            PhotoSize result = new PhotoSize();
            result.readParams(stream, exception);
            return result;
        }

        @Override
        public void readParams(NativeByteBuffer stream, boolean exception) {
            type = stream.readString(exception);
            location = FileLocation.TLdeserialize(stream, stream.readInt32(exception), exception);
            w = stream.readInt32(exception);
            h = stream.readInt32(exception);
            size = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            stream.writeString(type);
            writeObject(stream, location);
            stream.writeInt32(w);
            stream.writeInt32(h);
            stream.writeInt32(size);
        }
    }

    public static class Photo extends TLObject {
        public static int constructor = 0x7a000003;
        public long id;
        public long access_hash;
        public int date;
        public ArrayList<PhotoSize> sizes = new ArrayList<>();

        public static Photo TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            if (constructor == 0) {
                return null;
            }
            if (constructor != Photo.constructor) {
                if (exception) {
                    throw unknown("Photo", constructor);
                }
                return null;
            }
            Photo result = new Photo();
            result.readParams(stream, exception);
            return result;
        }

        @Override
        public void readParams(NativeByteBuffer stream, boolean exception) {
            id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
            date = stream.readInt32(exception);
            int count = stream.readInt32(exception);
            for (int i = 0; i < count; i++) {
                PhotoSize size = PhotoSize.TLdeserialize(stream, stream.readInt32(exception), exception);
                if (size != null) {
                    sizes.add(size);
                }
            }
        }

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeInt64(access_hash);
            stream.writeInt32(date);
            writeVector(stream, sizes);
        }
    }

    /**
     * The kinds of a document are told by its attributes: TL_documentAttributeFilename (file_name),
     * TL_documentAttributeAudio (voice, duration, title, performer), TL_documentAttributeVideo
     * (duration, w, h), TL_documentAttributeAnimated and TL_documentAttributeSticker (alt).
     */
    public abstract static class DocumentAttribute extends TLObject {
        public String file_name;
        public boolean voice;
        public int duration;
        public String title;
        public String performer;
        public int w;
        public int h;
        public String alt;

        public static DocumentAttribute TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            if (constructor == 0) {
                return null;
            }
            DocumentAttribute result = null;
            if (constructor == TL_documentAttributeFilename.constructor) {
                result = new TL_documentAttributeFilename();
            } else if (constructor == TL_documentAttributeAudio.constructor) {
                result = new TL_documentAttributeAudio();
            } else if (constructor == TL_documentAttributeVideo.constructor) {
                result = new TL_documentAttributeVideo();
            } else if (constructor == TL_documentAttributeAnimated.constructor) {
                result = new TL_documentAttributeAnimated();
            } else if (constructor == TL_documentAttributeSticker.constructor) {
                result = new TL_documentAttributeSticker();
            }
            if (result == null) {
                if (exception) {
                    throw unknown("DocumentAttribute", constructor);
                }
                return null;
            }
            result.readParams(stream, exception);
            return result;
        }

        /**
         * Every attribute kind reads all eight fields here, whatever it is; in the library each
         * attribute kind reads and writes only its own fields, so bytes written by one cannot be
         * read by the other.
         */
        @Override
        public void readParams(NativeByteBuffer stream, boolean exception) {
            file_name = stream.readString(exception);
            voice = stream.readBool(exception);
            duration = stream.readInt32(exception);
            title = stream.readString(exception);
            performer = stream.readString(exception);
            w = stream.readInt32(exception);
            h = stream.readInt32(exception);
            alt = stream.readString(exception);
        }

        void writeParams(NativeByteBuffer stream) {
            stream.writeString(file_name);
            stream.writeBool(voice);
            stream.writeInt32(duration);
            stream.writeString(title);
            stream.writeString(performer);
            stream.writeInt32(w);
            stream.writeInt32(h);
            stream.writeString(alt);
        }
    }

    public static class TL_documentAttributeFilename extends DocumentAttribute {
        public static int constructor = 0x7a000011;

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            writeParams(stream);
        }
    }

    public static class TL_documentAttributeAudio extends DocumentAttribute {
        public static int constructor = 0x7a000012;

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            writeParams(stream);
        }
    }

    public static class TL_documentAttributeVideo extends DocumentAttribute {
        public static int constructor = 0x7a000013;

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            writeParams(stream);
        }
    }

    public static class TL_documentAttributeAnimated extends DocumentAttribute {
        public static int constructor = 0x7a000014;

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            writeParams(stream);
        }
    }

    public static class TL_documentAttributeSticker extends DocumentAttribute {
        public static int constructor = 0x7a000015;

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            writeParams(stream);
        }
    }

    public static class Document extends TLObject {
        public static int constructor = 0x7a000004;
        public long id;
        public long access_hash;
        public int date;
        public String mime_type;
        public int size;
        public PhotoSize thumb;
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();

        public static Document TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            if (constructor == 0) {
                return null;
            }
            if (constructor != Document.constructor) {
                if (exception) {
                    throw unknown("Document", constructor);
                }
                return null;
            }
            Document result = new Document();
            result.readParams(stream, exception);
            return result;
        }

        @Override
        public void readParams(NativeByteBuffer stream, boolean exception) {
            id = stream.readInt64(exception);
            access_hash = stream.readInt64(exception);
            date = stream.readInt32(exception);
            mime_type = stream.readString(exception);
            size = stream.readInt32(exception);
            thumb = PhotoSize.TLdeserialize(stream, stream.readInt32(exception), exception);
            int count = stream.readInt32(exception);
            for (int i = 0; i < count; i++) {
                DocumentAttribute attribute = DocumentAttribute.TLdeserialize(stream, stream.readInt32(exception), exception);
                if (attribute != null) {
                    attributes.add(attribute);
                }
            }
        }

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeInt64(access_hash);
            stream.writeInt32(date);
            stream.writeString(mime_type);
            stream.writeInt32(size);
            writeObject(stream, thumb);
            writeVector(stream, attributes);
        }
    }

    /**
     * A photo, a document, or neither (empty media); caption is the text shown under it.
     */
    public static class MessageMedia extends TLObject {
        /**
         * One class with one constructor number holds the photo, the document or neither here; the
         * library has a separate media class, with its own constructor number and fields, for each
         * of these kinds.
         */
        public static int constructor = 0x7a000005;
        public Photo photo;
        public Document document;
        public String caption;

        public static MessageMedia TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            if (constructor == 0) {
                return null;
            }
            if (constructor != MessageMedia.constructor) {
                if (exception) {
                    throw unknown("MessageMedia", constructor);
                }
                return null;
            }
            MessageMedia result = new MessageMedia();
            result.readParams(stream, exception);
            return result;
        }

        @Override
        public void readParams(NativeByteBuffer stream, boolean exception) {
            photo = Photo.TLdeserialize(stream, stream.readInt32(exception), exception);
            document = Document.TLdeserialize(stream, stream.readInt32(exception), exception);
            caption = stream.readString(exception);
        }

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            writeObject(stream, photo);
            writeObject(stream, document);
            stream.writeString(caption);
        }
    }

    public abstract static class MessageEntity extends TLObject {
        public int offset;
        public int length;

        public static MessageEntity TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            if (constructor == 0) {
                return null;
            }
            // Only the code entity is known in this stub, and any other entity constructor throws
            // or gives null; the library parses many more entity kinds.
            if (constructor != TL_messageEntityCode.constructor) {
                if (exception) {
                    throw unknown("MessageEntity", constructor);
                }
                return null;
            }
            MessageEntity result = new TL_messageEntityCode();
            result.readParams(stream, exception);
            return result;
        }

        @Override
        public void readParams(NativeByteBuffer stream, boolean exception) {
            offset = stream.readInt32(exception);
            length = stream.readInt32(exception);
        }
    }

    public static class TL_messageEntityCode extends MessageEntity {
        public static int constructor = 0x7a000021;

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(offset);
            stream.writeInt32(length);
        }
    }

    /**
     * Where a message was sent: one of user_id, chat_id, channel_id is set.
     */
    public static class Peer extends TLObject {
        public static int constructor = 0x7a000006;
        public int user_id;
        public int chat_id;
        public int channel_id;

        public static Peer TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            if (constructor == 0) {
                return null;
            }
            if (constructor != Peer.constructor) {
                if (exception) {
                    throw unknown("Peer", constructor);
                }
                return null;
            }
            Peer result = new Peer();
            result.readParams(stream, exception);
            return result;
        }

        @Override
        public void readParams(NativeByteBuffer stream, boolean exception) {
            user_id = stream.readInt32(exception);
            chat_id = stream.readInt32(exception);
            channel_id = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(user_id);
            stream.writeInt32(chat_id);
            stream.writeInt32(channel_id);
        }
    }

    public static class Message extends TLObject {
        public static int constructor = 0x7a000007;
        public int id;
        public int from_id;
        public Peer to_id;
        public int date;
        public String message;
        public MessageMedia media;
        public boolean post;
        public boolean out;
        public ArrayList<MessageEntity> entities = new ArrayList<>();

        /**
         * The caller has read the constructor number that stands before the fields.
         */
        public static Message TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            if (constructor == 0) {
                return null;
            }
            Message result = null;
            if (constructor == Message.constructor) {
                result = new Message();
            } else if (constructor == TL_messageEmpty.constructor) {
                result = new TL_messageEmpty();
            }
            if (result == null) {
                if (exception) {
                    throw unknown("Message", constructor);
                }
                return null;
            }
            result.readParams(stream, exception);
            return result;
        }

        @Override
        public void readParams(NativeByteBuffer stream, boolean exception) {
            id = stream.readInt32(exception);
            from_id = stream.readInt32(exception);
            to_id = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            date = stream.readInt32(exception);
            message = stream.readString(exception);
            media = MessageMedia.TLdeserialize(stream, stream.readInt32(exception), exception);
            post = stream.readBool(exception);
            out = stream.readBool(exception);
            int count = stream.readInt32(exception);
            for (int i = 0; i < count; i++) {
                MessageEntity entity = MessageEntity.TLdeserialize(stream, stream.readInt32(exception), exception);
                if (entity != null) {
                    entities.add(entity);
                }
            }
        }

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            // An empty message writes the full Message field set in this stub; the library's empty
            // message writes far fewer fields.
            stream.writeInt32(this instanceof TL_messageEmpty ? TL_messageEmpty.constructor : constructor);
            stream.writeInt32(id);
            stream.writeInt32(from_id);
            writeObject(stream, to_id);
            stream.writeInt32(date);
            stream.writeString(message);
            writeObject(stream, media);
            stream.writeBool(post);
            stream.writeBool(out);
            writeVector(stream, entities);
        }
    }

    /**
     * A message that is gone (deleted, or never there): only its id is meaningful.
     */
    public static class TL_messageEmpty extends Message {
        public static int constructor = 0x7a000008;
    }

    public static class UserProfilePhoto extends TLObject {
        public static int constructor = 0x7a000009;
        public long photo_id;
        public FileLocation photo_small;
        public FileLocation photo_big;

        public static UserProfilePhoto TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            if (constructor == 0) {
                return null;
            }
            if (constructor != UserProfilePhoto.constructor) {
                if (exception) {
                    throw unknown("UserProfilePhoto", constructor);
                }
                return null;
            }
            UserProfilePhoto result = new UserProfilePhoto();
            result.readParams(stream, exception);
            return result;
        }

        @Override
        public void readParams(NativeByteBuffer stream, boolean exception) {
            photo_id = stream.readInt64(exception);
            photo_small = FileLocation.TLdeserialize(stream, stream.readInt32(exception), exception);
            photo_big = FileLocation.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(photo_id);
            writeObject(stream, photo_small);
            writeObject(stream, photo_big);
        }
    }

    public static class User extends TLObject {
        public static int constructor = 0x7a00000a;
        public int id;
        public String first_name;
        public String last_name;
        public String username;
        public String phone;
        public UserProfilePhoto photo;
        public boolean self;
        public boolean bot;

        public static User TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            if (constructor == 0) {
                return null;
            }
            if (constructor != User.constructor) {
                if (exception) {
                    throw unknown("User", constructor);
                }
                return null;
            }
            User result = new User();
            result.readParams(stream, exception);
            return result;
        }

        @Override
        public void readParams(NativeByteBuffer stream, boolean exception) {
            id = stream.readInt32(exception);
            first_name = stream.readString(exception);
            last_name = stream.readString(exception);
            username = stream.readString(exception);
            phone = stream.readString(exception);
            photo = UserProfilePhoto.TLdeserialize(stream, stream.readInt32(exception), exception);
            self = stream.readBool(exception);
            bot = stream.readBool(exception);
        }

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(id);
            stream.writeString(first_name);
            stream.writeString(last_name);
            stream.writeString(username);
            stream.writeString(phone);
            writeObject(stream, photo);
            stream.writeBool(self);
            stream.writeBool(bot);
        }
    }

    public static class ChatPhoto extends TLObject {
        public static int constructor = 0x7a00000b;
        public FileLocation photo_small;
        public FileLocation photo_big;

        public static ChatPhoto TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            if (constructor == 0) {
                return null;
            }
            if (constructor != ChatPhoto.constructor) {
                if (exception) {
                    throw unknown("ChatPhoto", constructor);
                }
                return null;
            }
            ChatPhoto result = new ChatPhoto();
            result.readParams(stream, exception);
            return result;
        }

        @Override
        public void readParams(NativeByteBuffer stream, boolean exception) {
            photo_small = FileLocation.TLdeserialize(stream, stream.readInt32(exception), exception);
            photo_big = FileLocation.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            writeObject(stream, photo_small);
            writeObject(stream, photo_big);
        }
    }

    /**
     * A basic group; TL_channel is a channel (a broadcast one, or a supergroup with megagroup).
     */
    public static class Chat extends TLObject {
        public static int constructor = 0x7a00000c;
        public int id;
        public String title;
        public String username;
        public long access_hash;
        public ChatPhoto photo;
        public boolean creator;
        public boolean editor;
        public boolean megagroup;
        public boolean left;
        public boolean kicked;

        public static Chat TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            if (constructor == 0) {
                return null;
            }
            Chat result = null;
            if (constructor == Chat.constructor) {
                result = new Chat();
            } else if (constructor == TL_channel.constructor) {
                result = new TL_channel();
            }
            if (result == null) {
                if (exception) {
                    throw unknown("Chat", constructor);
                }
                return null;
            }
            result.readParams(stream, exception);
            return result;
        }

        @Override
        public void readParams(NativeByteBuffer stream, boolean exception) {
            id = stream.readInt32(exception);
            title = stream.readString(exception);
            username = stream.readString(exception);
            access_hash = stream.readInt64(exception);
            photo = ChatPhoto.TLdeserialize(stream, stream.readInt32(exception), exception);
            creator = stream.readBool(exception);
            editor = stream.readBool(exception);
            megagroup = stream.readBool(exception);
            left = stream.readBool(exception);
            kicked = stream.readBool(exception);
        }

        @Override
        public void serializeToStream(NativeByteBuffer stream) {
            // A channel shares Chat's field layout in this stub and differs only in its
            // constructor number; in the library a channel has its own set of fields.
            stream.writeInt32(this instanceof TL_channel ? TL_channel.constructor : constructor);
            stream.writeInt32(id);
            stream.writeString(title);
            stream.writeString(username);
            stream.writeInt64(access_hash);
            writeObject(stream, photo);
            stream.writeBool(creator);
            stream.writeBool(editor);
            stream.writeBool(megagroup);
            stream.writeBool(left);
            stream.writeBool(kicked);
        }
    }

    public static class TL_channel extends Chat {
        public static int constructor = 0x7a00000d;
    }

    /**
     * This type and all those below override neither readParams nor serializeToStream, so in this
     * stub they read and write nothing. In the library the concrete kinds serialize their fields,
     * and the request types also parse their answers.
     */
    public static class ChatParticipant extends TLObject {
        public int user_id;
    }

    public static class ChatParticipants extends TLObject {
        public ArrayList<ChatParticipant> participants = new ArrayList<>();
    }

    public static class ChatFull extends TLObject {
        public int id;
        public String about;
        public ChatParticipants participants;
        public int participants_count;
    }

    public static class EncryptedChat extends TLObject {
        public int id;
        public int user_id;
    }

    public static class TL_dialog extends TLObject {
        public long id;
        public int unread_count;
    }

    public static class InputChannel extends TLObject {
        public int channel_id;
        public long access_hash;
    }

    public static class TL_inputChannel extends InputChannel {
    }

    public static class TL_contacts_resolveUsername extends TLObject {
        public String username;
    }

    public static class TL_contacts_resolvedPeer extends TLObject {
        public Peer peer;
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    public static class TL_channels_getMessages extends TLObject {
        public InputChannel channel;
        public ArrayList<Integer> id = new ArrayList<>();
    }

    public static class TL_messages_getMessages extends TLObject {
        public ArrayList<Integer> id = new ArrayList<>();
    }

    /**
     * The answer of channels.getMessages and messages.getMessages: a message, or TL_messageEmpty,
     * for each id asked, with the chats and users they name.
     */
    public static class messages_Messages extends TLObject {
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }
}
