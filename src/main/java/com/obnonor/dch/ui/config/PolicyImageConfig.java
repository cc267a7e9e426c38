/*
 * Maps two icons, identified by string ids, to a round drawable and a rect drawable. getIconResId
 * and getRectIconResId look the id up through the enum's map and use the constant's ordinal as the
 * array index, so both arrays must follow the declaration order.
 */
package com.obnonor.dch.ui.config;

import com.drarano.mydlinkmyhome.R;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class PolicyImageConfig
{
    static public final int[] GENERAL_ICON_RES_IDS = { R.drawable.device_icon_mail, R.drawable.device_icon_notification };
    
    static public final int[] GENERAL_RECT_ICON_RES_IDS = { R.drawable.device_icon_rect_mail, R.drawable.device_icon_rect_notification };
    
    static public enum GeneralIcon
    {
        EMAIL("420010"), NOTIFICATION("420011");

        private static final Map<String, GeneralIcon> lookup = new HashMap<String, GeneralIcon>();
        static
        {
            for (GeneralIcon icon : EnumSet.allOf(GeneralIcon.class))
                lookup.put(icon.getId(), icon);
        }

        private String id;

        private GeneralIcon()
        {
        }

        private GeneralIcon(String id)
        {
            this.id = id;
        }

        private String getId()
        {
            return id;
        }

        public static GeneralIcon fromId(String id)
        {
            return lookup.get(id);
        }
    }
    
    static public int getIconResId(String id)
    {
        GeneralIcon icon = GeneralIcon.fromId(id);
        // EMAIL has ordinal 0 and reads the first entry; the id passed in must be one of the two
        // enum ids, because the result of fromId is used without a check.
        return PolicyImageConfig.GENERAL_ICON_RES_IDS[icon.ordinal()];
    }
    
    static public int getRectIconResId(String id)
    {
        GeneralIcon icon = GeneralIcon.fromId(id);
        return PolicyImageConfig.GENERAL_RECT_ICON_RES_IDS[icon.ordinal()];
    }
}
