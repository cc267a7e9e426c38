/*
 * Defines six background choices as an enum whose ids 0 to 5 are the positions of their drawables
 * in BACKGROUND_RES_IDS. Each choice can be found by display string or by id, through two maps
 * filled once when the enum class initializes.
 */
package com.obnonor.dch.ui.config;

import com.drarano.mydlinkmyhome.R;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class BGImageConfig
{
    /**
     * Position n holds the drawable for the BGColor whose id is n, so BLUE (id 1) uses the second
     * entry.
     */
    static public final int[] BACKGROUND_RES_IDS = { R.drawable.bg_gray, R.drawable.bg_blue, R.drawable.bg_red, R.drawable.bg_yellow, R.drawable.bg_grass, R.drawable.bg_green };

    static public enum BGColor
    {
        GRAY("Gray", 0), BLUE("Blue", 1), RED("Red", 2), YELLOW("Yellow", 3), GRASS("Grass", 4), GREEN("Green", 5);

        private static final Map<String, BGColor> lookup = new HashMap<String, BGColor>();
        static
        {
            for (BGColor color : EnumSet.allOf(BGColor.class))
                lookup.put(color.getColorString(), color);
        }

        private String colorString;
        private int id;

        private BGColor()
        {
        }

        private BGColor(String colorString, int id)
        {
            this.colorString = colorString;
            this.id = id;
        }

        public String getColorString()
        {
            return colorString;
        }

        public int getId()
        {
            return id;
        }

        public static BGColor fromColorString(String s)
        {
            // An unknown string falls back to GRAY instead of returning null, so "Purple" yields
            // GRAY.
            BGColor color = lookup.get(s);
            if (color == null)
            {
                color = BGColor.GRAY;
            }
            return color;
        }

        private static final Map<Integer, BGColor> lookupId = new HashMap<Integer, BGColor>();
        /**
         * Static initializers run in textual order after the constants are built, so lookupId
         * exists and every getId value is set when this loop runs.
         */
        static
        {
            for (BGColor color : EnumSet.allOf(BGColor.class))
                lookupId.put(color.getId(), color);
        }

        public static BGColor fromId(int id)
        {
            // Unlike fromColorString, an id outside 0 to 5 yields null rather than a default.
            return lookupId.get(id);
        }
    }
}
