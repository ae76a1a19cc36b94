/*
 * Checks TextUtil's colour-code translation and stripping, component building, and its short
 * time-left format.
 */
package com.quavora.megaessentials.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;

class TextUtilTest {

    @Test
    void colourAndStrip() {
        assertEquals("\u00A7aHi & bye", TextUtil.color("&aHi & bye"));
        // Null gives an empty string, not null.
        assertEquals("", TextUtil.color(null));
        // Stripping removes the codes but keeps a lone & that is followed by a space.
        assertEquals("Hi & bye", TextUtil.strip(TextUtil.color("&aHi &l& &Xbye")));
        // '&' and '§' codes both become colour, and line breaks stay
        assertEquals("A B\nC", PlainTextComponentSerializer.plainText().serialize(TextUtil.component("&aA \u00A7bB\nC")));
    }

    @Test
    void niceTimeLeftLeavesOutZeroUnits() {
        // Negative times and anything under one second both read 0s.
        assertEquals("0s", TextUtil.niceTimeLeft(-5_000));
        assertEquals("0s", TextUtil.niceTimeLeft(999));
        // 93,784,000 ms is 93,784 s, which is 86,400 + 7,200 + 180 + 4, so 1d 2h 3m 4s.
        assertEquals("1d 2h 3m 4s", TextUtil.niceTimeLeft(93_784_000L));
        // 3,605 s is 1h 0m 5s, and the zero minutes are dropped.
        assertEquals("1h 5s", TextUtil.niceTimeLeft(3_605_000L));
        assertEquals("2m", TextUtil.niceTimeLeft(120_000L));
    }
}
