/*
 * Builds a round avatar from three layers: a full-size style circle, a 0.9-diameter fill coloured
 * from a palette, and an optional white initial on top. setIdentity, or one of its two shorthands,
 * should run before buildAvatar. It sets the style, the initial and a position fraction taken from
 * a hash of the UUID or, for a nil UUID, of the name or address key. The position picks a colour
 * along PALETTE. STATE_COLORS gives each style its own ring colour or defers to the palette
 * colour.
 */
package com.JalnoVo.Android.Tools;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;

import com.JalnoVo.Parole.Address;

import core.lib.crypto.Hasher;
import core.lib.graphics.Color2;
import core.lib.util.ByteUtil;
import util.core.StringUtils;
import util.core.FileNames;

import java.util.UUID;

public class AvatarDrawable {
    public enum AvatarStyle {
        Keypa,
        KeypaVerified,
        EmailDirekt,
        EmailIndirekt
    }

    public final int size;
    private AvatarStyle style = AvatarStyle.Keypa;
    private char letter = ' ';
    private double position;
    private int[] palette = PALETTE;

    public AvatarDrawable(int size) {
        this.size = size;
    }

    /**
     * A parseable address gives its name for the initial and its key for hashing. Any other string
     * is upper-cased, trimmed and hashed as it is.
     */
    public void setIdentity(UUID uuid, String trustName, AvatarStyle style) {
        Address p = new Address(trustName);
        String hashSource;
        if (p.isValid()) {
            trustName = p.getName();
            hashSource = p.getKey();
        } else {
            if (trustName != null) trustName = trustName.toUpperCase().trim();
            hashSource = trustName;
        }
        this.style = style;
        letter = initialOf(trustName);
        // A null name together with a nil UUID gives position 0, which is the first palette
        // colour.
        position = FileNames.isNil(uuid) ? hashNamePosition(hashSource) : hashUuidPosition(uuid);
    }

    public void setIdentity(UUID uuid) {
        setIdentity(uuid, null, AvatarStyle.Keypa);
    }

    public void setName(String trustName, AvatarStyle style) {
        setIdentity(FileNames.NIL, trustName, style);
    }

    private double hashNamePosition(String trustName) {
        return (trustName == null) ? 0d : hashBytesPosition(Hasher.hashString(trustName), 3);
    }

    private double hashUuidPosition(UUID uuid) {
        return hashBytesPosition(Hasher.hashUuid(uuid), 8);
    }


    /**
     * Packs the folded, scrambled bytes big-endian into an int and divides by 2^24. With the three
     * bytes 0x80, 0x00, 0x00 this gives 0x800000 / 0x1000000 = 0.5.
     */
    private double hashBytesPosition(byte[] hashed, int originalSize) {
        hashed = ByteUtil.fold(hashed, 3, originalSize);
        hashed = ByteUtil.scramble(hashed);

        int value = 0;
        for (int k = 0; k < hashed.length; ++k) {
            value = (value << 8) | (hashed[k] & 0xff);
        }

        return (double) value / (1 << 24);
    }

    private char initialOf(String trustName) {
        if (trustName == null) return ' ';
        String s = trustName.trim();
        return StringUtils.isEmpty(s) ? ' ' : Character.toUpperCase(s.charAt(0));
    }

    private Drawable buildLetterDrawable() {
        // A blank or missing name leaves the initial as a space, and buildAvatar then leaves out
        // the letter layer.
        if (Character.isWhitespace(letter)) return null;
        String s = new String(new char[]{letter});
        TextDrawable text = new TextDrawable(s, 0.52199996f);
        text.setColor(Color.WHITE);
        text.setBounds(0, 0, size, size);
        return text;
    }

    private Drawable buildBaseDrawable() {
        // At 0.9 of the diameter, the fill leaves the outer band of the style circle visible, 0.05
        // of size wide.
        ShapeDrawable drawable = buildCircleDrawable(0.9f);
        drawable.getPaint().setColor(paletteColorAt(position).toArgb());
        return drawable;
    }

    public static final int[] PALETTE = {
            -2677406,
            -4381225,
            -10148393,
            -14335529,
            -14317097,
            -14311209,
            -14302249,
            -14297145,
            -14297299,
            -8005851,
            -3680475,
            -2640347,
            -2643163,
            -2650331,
            -2666459,
    };

    private Drawable buildStyleDrawable() {
        ShapeDrawable drawable = buildCircleDrawable(1f);
        // STATE_COLORS is indexed by enum ordinal, so its entries must stay in AvatarStyle order.
        // An entry of 0 makes the ring use the same palette colour as the fill.
        int si = style.ordinal();
        int color = STATE_COLORS[si];
        Color2 c2 = (color == 0) ? paletteColorAt(position) : Color2.fromArgb(color);
        drawable.getPaint().setColor(c2.toArgb());
        return drawable;
    }

    /**
     * Interpolates along the palette. With 15 entries, t = 0.25 gives x = 3.5, so entries 3 and 4
     * are blended with s = 0.5. t = 0.5 lands exactly on entry 7 and needs no blend. The modulo
     * only comes into play past t = 1.
     */
    private Color2 paletteColorAt(double t) {
        double x = (palette.length - 1) * t;
        int i = (int) x;
        double s = x - i;
        if (s == 0) return Color2.fromArgb(palette[i]);
        int i1 = (i + 1) % palette.length;
        Color2 c0 = Color2.fromArgb(palette[i]);
        Color2 c1 = Color2.fromArgb(palette[i1]);
        return c1.blend(c0, s);
    }

    public static final int[] STATE_COLORS = {
            0xff607d8b, // Keypa
            0,          // keypa verified (no color override)
            0xffff5252, // email direkt
            0xffff1744, // email indirekt
    };

    static {
        int c0 = STATE_COLORS[0];
        Color2.fromArgb(c0);
    }

    private ShapeDrawable buildCircleDrawable(float diameterScale) {
        Path path = new Path();
        // The circle is centred in a size-by-size square. The PathShape uses that same size as its
        // standard dimensions, so the path maps onto the bounds one to one.
        path.addCircle(0.5f * size, 0.5f * size, diameterScale * size / 2f, Path.Direction.CW);
        path.close();

        PathShape s = new PathShape(path, size, size);
        ShapeDrawable d = new ShapeDrawable(s);
        d.setBounds(0, 0, size, size);

        d.setIntrinsicWidth(size);
        d.setIntrinsicHeight(size);
        return d;
    }

    public Drawable buildAvatar() {
        Drawable styleD = buildStyleDrawable();
        Drawable backgroundD = buildBaseDrawable();
        Drawable letterD = buildLetterDrawable();

        Drawable[] ds;
        // Layers are drawn in array order, so the style circle sits beneath the fill and the
        // initial is drawn last.
        if (letterD == null) ds = new Drawable[]{styleD, backgroundD};
        else ds = new Drawable[]{styleD, backgroundD, letterD};

        return new LayerDrawable(ds);
    }

    /**
     * Combines a full circle with a 0.9-diameter inner circle wound the other way, so the painted
     * area is the band between them. The band is painted in the Keypa state colour and matches the
     * band buildAvatar leaves around its fill.
     */
    public Drawable buildRingDrawable() {
        Path path = new Path();
        path.addCircle(0.5f * size, 0.5f * size, 0.5f * size, Path.Direction.CW);

        Path inner = new Path();
        inner.addCircle(0.5f * size, 0.5f * size, 0.9f * size / 2f, Path.Direction.CCW);
        inner.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        path.addPath(inner);
        path.close();

        PathShape s = new PathShape(path, size, size);
        ShapeDrawable d = new ShapeDrawable(s);
        d.setBounds(0, 0, size, size);

        d.setIntrinsicWidth(size);
        d.setIntrinsicHeight(size);
        d.getPaint().setColor(STATE_COLORS[AvatarStyle.Keypa.ordinal()]);
        return d;
    }
}
