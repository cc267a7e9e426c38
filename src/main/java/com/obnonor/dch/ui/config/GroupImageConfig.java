/*
 * Maps seven room-style group icons, ids 201 to 207, to drawables and colors. The id minus
 * GROUP_ICON_START_VALUE indexes the cover and detail arrays, so both arrays must keep the enum's
 * id order. getBGColor and getIconColor sort the icons into the same four groups. getDefaultIcon
 * supplies no icon.
 */
package com.obnonor.dch.ui.config;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.ui.config.BGImageConfig.BGColor;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class GroupImageConfig
{
    /**
     * BABYROOM (201) maps to index 0 and LIVINGROOM (207) to index 6.
     */
    public static final int GROUP_ICON_START_VALUE = 201;

    /**
     * Seven entries in id order, read by getDetailIconResId; GROUP_COVER_ICON_RES_IDS below
     * follows the same order.
     */
    public static final int[] GROUP_ICON_RES_IDS = { R.drawable.group_detail_babyroom, R.drawable.group_detail_bedroom, R.drawable.group_detail_entrance, R.drawable.group_detail_garage,
            R.drawable.group_detail_garden, R.drawable.group_detail_kitchen, R.drawable.group_detail_livingroom };

    public static final int[] GROUP_COVER_ICON_RES_IDS = { R.drawable.group_cover_babyroom, R.drawable.group_cover_bedroom, R.drawable.group_cover_entrance, R.drawable.group_cover_garage,
            R.drawable.group_cover_garden, R.drawable.group_cover_kitchen, R.drawable.group_cover_livingroom };

    static public enum GroupIcon
    {
        /**
         * Ids run without gaps; a new icon needs the next id and an entry at the same position in
         * both drawable arrays.
         */
        BABYROOM(201), BEDROOM(202), ENTRANCE(203), GARAGE(204), GARDEN(205), KITCHEN(206), LIVINGROOM(207);

        private static final Map<Integer, GroupIcon> lookup = new HashMap<Integer, GroupIcon>();

        static
        {
            for (GroupIcon icon : EnumSet.allOf(GroupIcon.class))
                lookup.put(icon.getId(), icon);
        }

        private int id;

        private GroupIcon()
        {
        }

        private GroupIcon(int id)
        {
            this.id = id;
        }

        public int getId()
        {
            return id;
        }

        public static GroupIcon fromId(int id)
        {
            return lookup.get(id);
        }

        /**
         * Non-numeric or null input makes parseInt throw, which is caught and yields null, as does
         * a number such as "300" with no icon; "205" yields GARDEN.
         */
        public static GroupIcon fromId(String sid)
        {
            GroupIcon gi = null;
            try
            {
                int id = Integer.parseInt(sid);
                gi = GroupIcon.fromId(id);
            }
            catch (NumberFormatException e)
            {

            }
            return gi;
        }
    }

    /**
     * Always returns null, unlike DeviceImageConfig.getDefaultIcon, which always picks an icon.
     */
    static public GroupIcon getDefaultIcon()
    {
        return null;
    }

    /**
     * Example: KITCHEN is 206, so arrayNo is 5 and the sixth cover drawable is returned.
     */
    static public int getCoverIconResId(GroupIcon icon)
    {
        int arrayNo = icon.getId() - GROUP_ICON_START_VALUE;
        return GroupImageConfig.GROUP_COVER_ICON_RES_IDS[arrayNo];
    }

    static public int getDetailIconResId(GroupIcon icon)
    {
        int arrayNo = icon.getId() - GROUP_ICON_START_VALUE;
        return GroupImageConfig.GROUP_ICON_RES_IDS[arrayNo];
    }

    /**
     * Pairs with getIconColor group for group: pink with RED, green with GRASS, blue with BLUE and
     * yellow with YELLOW. All seven icons have a case, so the GRAY default is not reached by any
     * current constant.
     */
    static public BGColor getBGColor(GroupIcon groupIcon)
    {
        BGColor color;
        switch (groupIcon)
        {
            case BABYROOM:
            case KITCHEN:
                color = BGColor.RED;
                break;
            case BEDROOM:
            case GARDEN:
                color = BGColor.GRASS;
                break;
            case GARAGE:
            case LIVINGROOM:
                color = BGColor.BLUE;
                break;
            case ENTRANCE:
                color = BGColor.YELLOW;
                break;
            default:
                color = BGColor.GRAY;
                break;
        }
        return color;
    }

    static public int getIconColor(GroupIcon groupIcon)
    {
        int resId;

        switch (groupIcon)
        {
            case BABYROOM:
            case KITCHEN:
                resId = R.color.pink;
                break;
            case BEDROOM:
            case GARDEN:
                resId = R.color.green;
                break;
            case GARAGE:
            case LIVINGROOM:
                resId = R.color.blue;
                break;
            case ENTRANCE:
                resId = R.color.yellow;
                break;
            default:
                resId = R.color.gray;
                break;
        }

        return resId;
    }
}
