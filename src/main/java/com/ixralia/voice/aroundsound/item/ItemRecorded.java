package com.ixralia.voice.aroundsound.item;

/**
 * One saved file in the list: its path, the effect's name and icon, the date it was saved and
 * whether it is playing.
 */
public class ItemRecorded {
    private String path;
    private String name;
    /**
     * No unit or zone is kept here; formatting the value for display is left to the reader.
     */
    private long date;
    private int image;
    /**
     * Not a constructor argument, so every new item starts not playing until setPlay(true).
     */
    private boolean play;

    public ItemRecorded(String path, String name, long date, int image) {
        this.path = path;
        this.name = name;
        this.date = date;
        this.image = image;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public long getDate() {
        return date;
    }

    public int getImage() {
        return image;
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        this.play = play;
    }
}
