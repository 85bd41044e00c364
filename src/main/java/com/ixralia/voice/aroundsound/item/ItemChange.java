package com.ixralia.voice.aroundsound.item;

/**
 * One row of the effect list: its icon, its name and whether it is being previewed.
 */
public class ItemChange {
    private int image;
    private String name;
    /**
     * Starts false and only setPlay changes it, so every new row begins not previewing.
     */
    private boolean play;

    public ItemChange(int image, String name) {
        this.image = image;
        this.name = name;
    }

    public int getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        this.play = play;
    }
}
