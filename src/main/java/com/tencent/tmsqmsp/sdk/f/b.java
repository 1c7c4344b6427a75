/*
 * Encrypts and decrypts a padded byte format that is handled in 8-byte blocks through the cm
 * object held in field a. Both methods reset that shared object and move a position counter f from
 * 0 toward 8, one byte at a time, calling into cm each time f reaches 8. The layout is a header
 * byte with the pad count in its low three bits, that many filler bytes, two salt bytes, the data,
 * then seven zero bytes. The output length is therefore a multiple of 8 and at least 16.
 * Decryption reads the same layout back and returns null when the size or the trailing zeros do
 * not match.
 */
package com.tencent.tmsqmsp.sdk.f;

import com.tencent.gaya.foundation.internal.cm;

public class b {
    /**
     * Both methods reset this object at the start of each call, so it only holds the state of the
     * call in progress.
     */
    cm a = new cm();

    /**
     * Decrypts {@code length} bytes of {@code data} starting at {@code offset} with {@code key}.
     * Returns null if the input size is invalid or the trailing zero padding does not check out.
     */
    public byte[] a(byte[] data, int offset, int length, byte[] key) {
        cm state;
        int remaining = 0;
        int index = offset;
        byte[] source = new byte[(offset + 8)];
        state = this.a;
        state.e = 0;
        state.d = 0;
        state.h = key;
        // Valid input is a whole number of 8-byte blocks and at least two blocks long, which is
        // the smallest size encryption produces.
        if ((length % 8 == 0 ? 1 : 0) == 0 || length < 16) {
            return null;
        }
        state.b = state.a(data, offset);
        // The low three bits of the first returned byte carry the pad count that encryption stored
        // in its header byte.
        state.f = state.b[0] & 7;
        // This subtracts the pad, the two salt bytes, and 8 for the header byte plus the
        // seven-byte zero tail. For example, 16 bytes with pad 1 gives 16 - 1 - 2 - 8 = 5
        // plaintext bytes, and a negative result means the header is inconsistent.
        remaining = ((length - state.f) - 2) - 8;
        if (remaining < 0) {
            return null;
        }
        while (index < offset + 8) {
            source[index] = (byte) 0;
            index++;
        }
        state.c = new byte[remaining];
        state.e = 0;
        state.d = 8;
        state.j = 8;
        // f now points just past the header byte and its filler bytes, which is where the salt
        // begins.
        state.f++;
        state.g = 1;
        // skip the two random salt bytes
        while (state.g <= 2) {
            if (state.f < 8) {
                state.f++;
                state.g++;
            }
            if (state.f == 8) {
                if (!state.a(data, offset, length)) {
                    return null;
                }
                source = data;
            }
        }
        int outIndex = 0;
        byte[] block = source;
        while (remaining != 0) {
            if (state.f < 8) {
                state.c[outIndex] = (byte) (block[(offset + state.e) + state.f] ^ state.b[state.f]);
                outIndex++;
                remaining--;
                state.f++;
            }
            if (state.f == 8) {
                // When a block is used up, e moves to the start of the block just read before the
                // next call into cm.
                state.e = state.d - 8;
                if (!state.a(data, offset, length)) {
                    return null;
                }
                block = data;
            }
        }
        // the last seven bytes must decrypt to zero
        state.g = 1;
        while (state.g < 8) {
            if (state.f < 8) {
                if ((block[(offset + state.e) + state.f] ^ state.b[state.f]) != 0) {
                    return null;
                }
                state.f++;
            }
            if (state.f == 8) {
                state.e = state.d;
                if (!state.a(data, offset, length)) {
                    return null;
                }
                block = data;
            }
            state.g++;
        }
        return state.c;
    }

    /**
     * Encrypts {@code data} with {@code key}, adding a random header, two salt bytes
     * and seven trailing zero bytes.
     */
    public byte[] a(byte[] data, byte[] key) {
        cm state = this.a;
        int length = data.length;
        state.a = new byte[8];
        state.b = new byte[8];
        state.f = 1;
        state.g = 0;
        state.e = 0;
        state.d = 0;
        state.h = key;
        state.i = true;
        // The pad makes 1 + pad + 2 + data + 7 fill whole blocks. For example, with 5 data bytes,
        // (5 + 10) % 8 = 7, so pad = 8 - 7 = 1 and outLength = 16. With 6 data bytes, (6 + 10) % 8
        // = 0, so the pad stays 0.
        state.f = (length + 10) % 8;
        if (state.f != 0) {
            state.f = 8 - state.f;
        }
        int outLength = (length + state.f) + 10;
        state.c = new byte[outLength];
        // The low three bits store the pad count read back by decryption, and the upper five bits
        // come from state.k.nextInt().
        state.a[0] = (byte) ((state.f & 7) | (state.k.nextInt() & 248));
        int count = 1;
        while (true) {
            int padLength = state.f;
            if (count > padLength) {
                break;
            }
            state.a[count] = (byte) (state.k.nextInt() & 255);
            count++;
        }
        // This moves past the header byte and filler bytes 1 to pad, so the salt starts at index
        // pad + 1.
        state.f++;
        for (count = 0; count < 8; count++) {
            state.b[count] = (byte) 0;
        }
        state.g = 1;
        count = length;
        int dataIndex = 0;
        while (state.g <= 2) {
            if (state.f < 8) {
                byte[] block = state.a;
                int pos = state.f;
                state.f = pos + 1;
                block[pos] = (byte) (state.k.nextInt() & 255);
                state.g++;
            }
            // The buffer is handed to cm whenever it fills, here and in the two loops below, so
            // one block can hold salt, data and tail bytes together.
            if (state.f == 8) {
                state.a();
            }
        }
        while (count > 0) {
            if (state.f < 8) {
                state.a[state.f] = (byte) data[dataIndex];
                state.f++;
                count--;
                dataIndex++;
            }
            if (state.f == 8) {
                state.a();
            }
        }
        state.g = 1;
        // Decryption returns null unless these seven bytes come back as zero.
        while (state.g <= 7) {
            if (state.f < 8) {
                state.a[state.f] = (byte) 0;
                state.f++;
                state.g++;
            }
            if (state.f == 8) {
                state.a();
            }
        }
        // This is the array sized to outLength above, and the shared state keeps it until the next
        // call replaces state.c.
        return state.c;
    }
}
