package com.example.ekai.pilot;

import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;

import com.example.ekai.pilot.include.GroupStr;
import com.example.ekai.pilot.include.MD5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules under the screens: MD5's text and image helpers and GroupStr's wording. */
@RunWith(RobolectricTestRunner.class)
public class IncludeRulesTest {
    @Test
    public void subStrCutsByUtf8BytesAndMarksTheCut() throws Exception {
        assertEquals("你...", MD5.subStr("你好世界", 5));
        assertEquals("abc", MD5.subStr(" a b\tc\n", 5));
        assertEquals("http://exa...", MD5.subStr("http://example.com", 10));
    }

    @Test
    public void computeSampleSizeRoundsToPowersOfTwoThenEights() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        assertEquals(24, MD5.computeSampleSize(options, -1, 200 * 200));
        options.outWidth = 500;
        options.outHeight = 400;
        assertEquals(4, MD5.computeSampleSize(options, -1, 200 * 200));
        assertEquals(1, MD5.computeSampleSize(options, -1, -1));
        assertEquals(8, MD5.computeSampleSize(options, 50, 200 * 200));
    }

    @Test
    public void numbersAndRewardsAreWordedForTheScreen() throws Exception {
        assertEquals("07", MD5.NumberFormat(7));
        assertEquals("10", MD5.NumberFormat(10));
        assertEquals("10 points", MD5.mp_repalce("10 points"));
        assertEquals("5 minutes", MD5.mp_repalce("5 minutes"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.getMD5(""));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void groupIsSimplifiedChineseInChina() {
        assertEquals("第3组", new GroupStr().GroupStr("3"));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void groupIsTraditionalChineseInTaiwan() {
        assertEquals("第3組", new GroupStr().GroupStr("3"));
    }

    @Test
    @Config(qualifiers = "zh-rSG")
    public void groupIsEnglishElsewhere() {
        assertEquals("Group 3", new GroupStr().GroupStr("3"));
    }
}
