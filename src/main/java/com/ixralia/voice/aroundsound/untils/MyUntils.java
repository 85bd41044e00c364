/*
 * Static helpers for the voice effects: the list of effect entries, byte-level echo and reverse
 * transforms on PCM data, and conversion of a raw PCM file into a WAV file. rawToWave writes a
 * 44-byte RIFF header for mono, 16-bit, 44100 Hz PCM, then appends the raw file's bytes. The
 * private write helpers emit header fields byte by byte in little-endian order.
 */
package com.ixralia.voice.aroundsound.untils;

import com.ixralia.voice.aroundsound.R;
import com.ixralia.voice.aroundsound.item.ItemChange;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class MyUntils {

    /**
     * Builds a new list of 23 effect entries on every call. Each caller gets its own ItemChange
     * objects, and a row position refers to this fixed order.
     */
    public static ArrayList<ItemChange> getArr() {
        ArrayList<ItemChange> arr = new ArrayList<>();
        arr.add(new ItemChange(R.drawable.normal, "Normal"));
        arr.add(new ItemChange(R.drawable.hh_drunk, "Drunk"));
        arr.add(new ItemChange(R.drawable.hh_cave, "Cave"));
        arr.add(new ItemChange(R.drawable.hh_monster, "Monster"));
        arr.add(new ItemChange(R.drawable.squirrel, "Squirrel"));
        arr.add(new ItemChange(R.drawable.hh_helium, "Helium"));
        arr.add(new ItemChange(R.drawable.hh_hexafluoride, "Hexafluoride"));
        arr.add(new ItemChange(R.drawable.smurf, "Smurf"));
        arr.add(new ItemChange(R.drawable.robot, "Robot"));
        arr.add(new ItemChange(R.drawable.hh_chorus, "Chorus"));
        arr.add(new ItemChange(R.drawable.hh_death, "Death"));
        arr.add(new ItemChange(R.drawable.hh_fast, "Fast"));
        arr.add(new ItemChange(R.drawable.hh_backwards, "Backwards"));
        arr.add(new ItemChange(R.drawable.hh_kid, "Kid"));
        arr.add(new ItemChange(R.drawable.hh_alien, "Alien"));
        arr.add(new ItemChange(R.drawable.hh_bathroom, "Bathroom"));
        arr.add(new ItemChange(R.drawable.hh_bee, "Bee"));
        arr.add(new ItemChange(R.drawable.oldradio, "Old radio"));
        arr.add(new ItemChange(R.drawable.hh_underwater, "Underwater"));
        arr.add(new ItemChange(R.drawable.hh_fan, "Fan"));
        arr.add(new ItemChange(R.drawable.spacestation, "Space station"));
        arr.add(new ItemChange(R.drawable.hh_lowbattery, "Low battery"));
        arr.add(new ItemChange(R.drawable.hh_wolf, "Wolf"));
        return arr;
    }

    /**
     * Mixes each byte with the byte delay positions earlier at half weight, and the output is
     * delay bytes longer. delay must not exceed pcmData.length, or the first loop reads past the
     * input. For 4 bytes and delay 2: out[0..1]=p0,p1; out[2]=p2+p0/2; out[3]=p3+p1/2;
     * out[4]=p2/2; out[5]=p3/2.
     */
    public static byte[] echoEffect(byte[] pcmData, int delay) {
        byte[] echoData = new byte[pcmData.length + delay];
        for (int i = 0; i < delay; i += 1) {
            echoData[i] = pcmData[i];
        }
        int i = 0, j = 0;
        for (i = delay; i < pcmData.length; i += 1, j += 1) {
            // Casting the sum to byte keeps only the low 8 bits, so sums past 127 or below -128
            // wrap around.
            echoData[i] = (byte) (pcmData[i] + (int) (pcmData[j] * 0.5));
        }
        // tail: remaining delayed samples at half volume
        for (; j < pcmData.length; j += 1, i += 1) {
            echoData[i] = (byte) (pcmData[j] * 0.5);
        }
        return echoData;
    }

    /**
     * Reverses the order of 2-byte samples in place while keeping the two bytes of each sample in
     * order. For 8 bytes the loop swaps pairs (0,1)<->(6,7), then (2,3)<->(4,5), and stops at
     * index 4. A null array is left untouched.
     */
    static public void reverse(byte[] byteDatas) {

        if (byteDatas == null)
            return;

        // length points at the last byte, so length-1 and length address the final sample's two
        // bytes.
        int length = byteDatas.length - 1;

        // swaps 2-byte samples from both ends
        for (int index = 0; index < byteDatas.length / 2; index += 2) {
            byte temp = byteDatas[length - 1];
            byteDatas[length - 1] = byteDatas[index];
            byteDatas[index] = temp;
            byte temp1 = byteDatas[length];
            byteDatas[length] = byteDatas[index + 1];
            byteDatas[index + 1] = temp1;
            length -= 2;
        }
    }

    /**
     * Reads the whole raw file, then writes the header and the file's bytes to waveFile. Both
     * streams are closed in finally blocks, even when a write throws.
     */
    public static void rawToWave(final File rawFile, final File waveFile) throws IOException {

        byte[] rawData = new byte[(int) rawFile.length()];
        DataInputStream input = null;
        try {
            input = new DataInputStream(new FileInputStream(rawFile));
            input.read(rawData);
        } finally {
            if (input != null) {
                input.close();
            }
        }

        DataOutputStream output = null;
        try {
            output = new DataOutputStream(new FileOutputStream(waveFile));

            writeString(output, "RIFF"); // chunk id
            // 36 is the header size after this field (4 for "WAVE" plus 8+16 for the fmt chunk
            // plus 8 for the data chunk header), added to the PCM length.
            writeInt(output, 36 + rawData.length); // chunk size
            writeString(output, "WAVE"); // format
            writeString(output, "fmt "); // subchunk 1 id
            writeInt(output, 16); // subchunk 1 size
            writeShort(output, (short) 1); // audio format (1 = PCM)
            writeShort(output, (short) 1); // number of channels
            writeInt(output, 44100); // sample rate
            // Byte rate is sample rate × channels × 2 bytes per sample: 44100 × 1 × 2.
            writeInt(output, 44100 * 2); // byte rate
            // Block align is the bytes in one frame: 1 channel × 2 bytes.
            writeShort(output, (short) 2); // block align
            writeShort(output, (short) 16); // bits per sample
            writeString(output, "data"); // subchunk 2 id
            writeInt(output, rawData.length); // subchunk 2 size

            short[] sArray = new short[rawData.length / 2];
            ByteBuffer.wrap(rawData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sArray);

            final ByteBuffer bb = ByteBuffer.allocate(sArray.length * 2);

            for (short s : sArray) {
                bb.putShort(s);
            }
            // The audio bytes are read from disk again rather than taken from rawData.
            output.write(fullyReadFileToBytes(rawFile));
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Keeps reading until size bytes are in the buffer, because a single read may return fewer
     * bytes than asked for.
     */
    private static byte[] fullyReadFileToBytes(File f) throws IOException {
        int size = (int) f.length();
        byte bytes[] = new byte[size];
        byte tmpBuff[] = new byte[size];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            int read = fis.read(bytes, 0, size);
            if (read < size) {
                int remain = size - read;
                while (remain > 0) {
                    read = fis.read(tmpBuff, 0, remain);
                    // Each chunk is copied to the offset that follows the bytes already filled,
                    // size - remain.
                    System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
                    remain -= read;
                }
            }
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        return bytes;
    }

    /**
     * DataOutputStream.write(int) keeps only the low 8 bits, so these shifts emit the value
     * least-significant byte first. For 16 the bytes are 0x10,0,0,0. Its own writeInt is
     * big-endian, which WAV headers do not use.
     */
    private static void writeInt(final DataOutputStream output, final int value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    private static void writeShort(final DataOutputStream output, final short value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
    }

    /**
     * Writes only the low byte of each char, so ASCII tags such as "RIFF" take exactly one byte
     * per character.
     */
    private static void writeString(final DataOutputStream output, final String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }
}
