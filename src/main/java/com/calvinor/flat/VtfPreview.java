/*
 * Turns an in-memory VTF image into ARGB pixels for a preview, supporting only the largest mip
 * level of single-frame images up to 1024 pixels on each side. decode checks the header, finds
 * where image data starts, from a resource table or from the thumbnail size, and then skips the
 * smaller mip levels stored before the full-size image. Two uncompressed 4-byte layouts are copied
 * directly; two block formats are expanded 4x4 texels at a time with rgb565 and mix building each
 * block's colour palette. imageBytes gives the byte size of one image for each accepted format and
 * rejects every other format.
 */
package com.calvinor.flat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Decodes a small subset of VTF formats into ARGB preview pixels. */
final class VtfPreview {
    final int width;
    final int height;
    /**
     * Row-major ARGB values, width * height long.
     */
    final int[] pixels;

    private VtfPreview(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    public static VtfPreview decode(byte[] vtf) throws IOException {
        if (vtf.length < 64 || vtf[0] != 'V' || vtf[1] != 'T' || vtf[2] != 'F' ||
                vtf[3] != 0) {
            throw new IOException("无效的 VTF 预览。");
        }
        ByteBuffer buffer = ByteBuffer.wrap(vtf).order(ByteOrder.LITTLE_ENDIAN);
        int major = buffer.getInt(4);
        int minor = buffer.getInt(8);
        int headerSize = buffer.getInt(12);
        int width = Short.toUnsignedInt(buffer.getShort(16));
        int height = Short.toUnsignedInt(buffer.getShort(18));
        int frames = Short.toUnsignedInt(buffer.getShort(24));
        int format = buffer.getInt(52);
        int mips = Byte.toUnsignedInt(vtf[56]);
        // Limits of 1024 pixels per side and at most 11 mip levels keep all size arithmetic within
        // int range.
        if (major != 7 || minor < 1 || minor > 5 || headerSize < 64 ||
                headerSize > vtf.length || width < 1 || height < 1 ||
                width > 1024 || height > 1024 || frames != 1 ||
                mips < 1 || mips > 11) {
            throw new IOException("不支持的 VTF 预览。");
        }

        int dataOffset = headerSize;
        boolean highResolution = false;
        // A resource table with 8-byte entries follows offset 80, and its count must fit inside
        // the header.
        if (minor >= 3 && headerSize >= 80) {
            int resources = buffer.getInt(68);
            if (resources < 0 || resources > (headerSize - 80) / 8) {
                throw new IOException("无效的 VTF 资源。");
            }
            for (int i = 0; i < resources; i++) {
                int entry = 80 + i * 8;
                int type = buffer.getInt(entry) & 0xFFFFFF;
                // A resource whose low 24 bits equal 0x30 gives the absolute image data offset
                // directly, so the thumbnail is not skipped.
                if (type == 0x30) {
                    dataOffset = buffer.getInt(entry + 4);
                    highResolution = true;
                }
            }
        }
        if (!highResolution) {
            // Without that resource, the thumbnail comes right after the header, and its format
            // must be one imageBytes accepts, or decode throws.
            int thumbWidth = Byte.toUnsignedInt(vtf[61]);
            int thumbHeight = Byte.toUnsignedInt(vtf[62]);
            if (thumbWidth > 0 && thumbHeight > 0) {
                dataOffset += imageBytes(thumbWidth, thumbHeight, buffer.getInt(57));
            }
        }
        // Smaller mips come before the full image: for 256x256, format 13 and 3 mips, this adds
        // 2048 (64x64) plus 8192 (128x128).
        for (int mip = mips - 1; mip > 0; mip--) {
            dataOffset += imageBytes(Math.max(1, width >> mip),
                    Math.max(1, height >> mip), format);
        }
        int imageBytes = imageBytes(width, height, format);
        // Written as a comparison against vtf.length - imageBytes, so the full-size image must lie
        // entirely inside the array.
        if (dataOffset < headerSize || dataOffset > vtf.length - imageBytes) {
            throw new IOException("被截断的 VTF 预览。");
        }

        VtfPreview preview = new VtfPreview(width, height);
        // Format 0 stores bytes as R,G,B,A and format 12 as B,G,R,A; both become ARGB ints.
        if (format == 0 || format == 12) {
            for (int i = 0; i < preview.pixels.length; i++) {
                int source = dataOffset + i * 4;
                int r = Byte.toUnsignedInt(vtf[source + (format == 0 ? 0 : 2)]);
                int g = Byte.toUnsignedInt(vtf[source + 1]);
                int b = Byte.toUnsignedInt(vtf[source + (format == 0 ? 2 : 0)]);
                int a = Byte.toUnsignedInt(vtf[source + 3]);
                preview.pixels[i] = a << 24 | r << 16 | g << 8 | b;
            }
            return preview;
        }

        // Other formats reaching here are 13 or 15, since imageBytes has already rejected the
        // rest; blocks are read in row order, and dataOffset advances per block.
        for (int blockY = 0; blockY < height; blockY += 4) {
            for (int blockX = 0; blockX < width; blockX += 4) {
                int alpha0 = 0, alpha1 = 0;
                int[] alphas = new int[8];
                long alphaBits = 0;
                int cursor = dataOffset;
                // Format 15 blocks start with 8 alpha bytes: two endpoints, then 48 bits of 3-bit
                // indices, least significant byte first.
                if (format == 15) {
                    alpha0 = Byte.toUnsignedInt(vtf[cursor]);
                    alpha1 = Byte.toUnsignedInt(vtf[cursor + 1]);
                    for (int i = 0; i < 6; i++) {
                        alphaBits |= ((long) Byte.toUnsignedInt(vtf[cursor + 2 + i])) << (i * 8);
                    }
                    alphas[0] = alpha0;
                    alphas[1] = alpha1;
                    // Ascending endpoints give six interpolated alphas; otherwise four are
                    // interpolated, and indices 6 and 7 are fixed at 0 and 255.
                    if (alpha0 > alpha1) {
                        for (int i = 1; i <= 6; i++) {
                            alphas[i + 1] = ((7 - i) * alpha0 + i * alpha1) / 7;
                        }
                    } else {
                        for (int i = 1; i <= 4; i++) {
                            alphas[i + 1] = ((5 - i) * alpha0 + i * alpha1) / 5;
                        }
                        alphas[6] = 0;
                        alphas[7] = 255;
                    }
                    cursor += 8;
                }

                int color0 = Short.toUnsignedInt(buffer.getShort(cursor));
                int color1 = Short.toUnsignedInt(buffer.getShort(cursor + 2));
                int[] palette = new int[4];
                palette[0] = rgb565(color0);
                palette[1] = rgb565(color1);
                // Four colours when color0 > color1, or always for format 15; otherwise the third
                // is the midpoint, and index 3 stays black and is made transparent below.
                if (color0 > color1 || format == 15) {
                    palette[2] = mix(palette[0], palette[1], 2, 1, 3);
                    palette[3] = mix(palette[0], palette[1], 1, 2, 3);
                } else {
                    palette[2] = mix(palette[0], palette[1], 1, 1, 2);
                }

                int lookup = buffer.getInt(cursor + 4);
                for (int y = 0; y < 4; y++) {
                    for (int x = 0; x < 4; x++) {
                        // Each texel takes two bits of the little-endian lookup word, starting
                        // with the lowest bits for the top-left texel.
                        int index = (lookup >>> ((y * 4 + x) * 2)) & 3;
                        int alpha = format == 15
                                ? alphas[(int) ((alphaBits >>> ((y * 4 + x) * 3)) & 7)]
                                : color0 <= color1 && index == 3 ? 0 : 255;
                        // Texels of edge blocks that fall outside a width or height not divisible
                        // by 4 are dropped.
                        if (blockX + x < width && blockY + y < height) {
                            preview.pixels[(blockY + y) * width + blockX + x] =
                                    alpha << 24 | palette[index];
                        }
                    }
                }
                dataOffset += format == 15 ? 16 : 8;
            }
        }
        return preview;
    }

    /**
     * Block formats round up to whole 4x4 blocks: 5x3 in format 15 is 2x1 blocks, or 32 bytes.
     */
    private static int imageBytes(int width, int height, int format)
            throws IOException {
        if (format == 0 || format == 12) return width * height * 4;
        if (format == 13 || format == 15) {
            int blockX = (width + 3) / 4;
            int blockY = (height + 3) / 4;
            return blockX * blockY * (format == 15 ? 16 : 8);
        }
        throw new IOException("不支持的 VTF 像素格式" + format + ".");
    }

    /**
     * Blends the three low colour bytes by weight and leaves alpha at 0, so (2,1,3) for pure red
     * and black gives red 170.
     */
    private static int mix(int first, int second, int firstWeight, int secondWeight,
                           int divisor) {
        int result = 0;
        for (int shift : new int[]{0, 8, 16}) {
            int channel = ((((first >> shift) & 0xFF) * firstWeight) +
                    (((second >> shift) & 0xFF) * secondWeight)) / divisor;
            result |= channel << shift;
        }
        return result;
    }

    /**
     * Widens 5- and 6-bit channels to 8 bits by repeating their high bits, so 31 becomes 255 and 0
     * stays 0.
     */
    private static int rgb565(int value) {
        int r = (value >> 11) & 0x1F;
        int g = (value >> 5) & 0x3F;
        int b = value & 0x1F;
        return ((r << 3) | (r >> 2)) << 16 | ((g << 2) | (g >> 4)) << 8 |
                ((b << 3) | (b >> 2));
    }
}
