/*
 * An immutable record of one history row: the constructor takes all nine values in the order of
 * the share_file columns, and the getters return them as given, so ShareDatabase can write and
 * read them.
 */
package com.evsatix.player.share.models.db.entity;

/** One file shared with another phone, as kept in the share history. */
public class ShareFileEntity {
    private final int code;
    private final String name;
    private final long length;
    private final String date;
    private final String path;
    private final int type;
    private final int direction;
    private final String receiver;
    private final String hash;

    /**
     * The argument order must match the positional cursor reads in ShareDatabase.getAll; swapping
     * two arguments of the same type, such as date and path, would compile and silently swap the
     * two fields.
     */
    public ShareFileEntity(int code, String name, long length, String date, String path, int type, int direction,
                           String receiver, String hash) {
        this.code = code;
        this.name = name;
        this.length = length;
        this.date = date;
        this.path = path;
        this.type = type;
        this.direction = direction;
        this.receiver = receiver;
        this.hash = hash;
    }

    public int getCode() { return code; }
    public String getName() { return name; }
    public long getLength() { return length; }
    public String getDate() { return date; }
    public String getPath() { return path; }
    public int getType() { return type; }
    public int getDirection() { return direction; }
    public String getReceiver() { return receiver; }
    public String getHash() { return hash; }
}
