/*
 * Maps each device icon, an enum with ids 101 to 132, to its drawables and colors. The icon id
 * minus DEVICE_ICON_START_VALUE is the index into four parallel drawable arrays (cover and detail,
 * online and offline), so those arrays must keep the enum's id order and its 32 entries.
 * getDefaultIcon picks an icon from a device type. getIconColor and getBGColor sort icons into the
 * same five groups, one returning a color resource and one a BGColor. Icons are restored from a
 * stored int or numeric string through fromId.
 */
package com.obnonor.dch.ui.config;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.ui.config.BGImageConfig.BGColor;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class DeviceImageConfig
{
    /**
     * Id of the first DeviceIcon; subtracting it turns an id into a zero-based array index, so
     * AIRCONDITIONER (101) maps to index 0.
     */
    static public final int DEVICE_ICON_START_VALUE = 101;

    /**
     * Holds the same first nine drawables as DEVICE_DETAIL_ICON_ONLINE_RES_IDS, which belong to
     * the icons with ids 101 to 109.
     */
    static public final int[] DEVICE_SELECTABLE_ICON_RES_IDS = { R.drawable.device_icon_rect_air_conditioner, R.drawable.device_icon_rect_dehumidifier, R.drawable.device_icon_rect_game_console,
            R.drawable.device_icon_rect_kettle, R.drawable.device_icon_rect_fan, R.drawable.device_icon_rect_tv, R.drawable.device_icon_rect_laptop, R.drawable.device_icon_rect_lamp,
            R.drawable.device_icon_rect_heater };

    /**
     * 32 entries, one per DeviceIcon in id order; getOnlineDetailIconResId reads index id - 101,
     * so DOOR_LOCK (132) takes the last entry, index 31.
     */
    static public final int[] DEVICE_DETAIL_ICON_ONLINE_RES_IDS = { R.drawable.device_icon_rect_air_conditioner, R.drawable.device_icon_rect_dehumidifier, R.drawable.device_icon_rect_game_console,
            R.drawable.device_icon_rect_kettle, R.drawable.device_icon_rect_fan, R.drawable.device_icon_rect_tv, R.drawable.device_icon_rect_laptop, R.drawable.device_icon_rect_lamp,
            R.drawable.device_icon_rect_heater, R.drawable.device_icon_rect_motion_sensor, R.drawable.device_icon_rect_motion_sensor_s155, R.drawable.device_icon_rect_babycam,
            R.drawable.device_icon_rect_ipcam, R.drawable.device_icon_rect_ipcam_5020l, R.drawable.device_icon_rect_nvr, R.drawable.device_icon_rect_gateway,
            R.drawable.device_icon_rect_sensor_rpam01, R.drawable.device_icon_rect_sensor_sp01, R.drawable.device_icon_rect_smoke, R.drawable.device_icon_rect_water, R.drawable.device_icon_rect_siren,
            R.drawable.device_icon_rect_air_station, R.drawable.device_icon_rect_thermostat, R.drawable.device_icon_rect_powerextension, R.drawable.device_icon_rect_smartplug01,
            R.drawable.device_icon_rect_smartplug02, R.drawable.device_icon_rect_router, R.drawable.device_icon_rect_bulb, R.drawable.device_icon_rect_disco_light, R.drawable.device_icon_rect_meter,
            R.drawable.device_icon_rect_sound, R.drawable.device_icon_rect_door_lock };
    
    /**
     * Must stay aligned position by position with the online detail array, since both are read
     * with the same computed index.
     */
    static public final int[] DEVICE_DETAIL_ICON_OFFLINE_RES_IDS = { R.drawable.device_icon_rect_offline_air_conditioner, R.drawable.device_icon_rect_offline_dehumidifier, R.drawable.device_icon_rect_offline_game_console,
            R.drawable.device_icon_rect_offline_kettle, R.drawable.device_icon_rect_offline_fan, R.drawable.device_icon_rect_offline_tv, R.drawable.device_icon_rect_offline_laptop, R.drawable.device_icon_rect_offline_lamp,
            R.drawable.device_icon_rect_offline_heater, R.drawable.device_icon_rect_offline_motion_sensor, R.drawable.device_icon_rect_offline_motion_sensor_s155, R.drawable.device_icon_rect_offline_babycam,
            R.drawable.device_icon_rect_offline_ipcam, R.drawable.device_icon_rect_offline_ipcam_5020l, R.drawable.device_icon_rect_offline_nvr, R.drawable.device_icon_rect_offline_gateway,
            R.drawable.device_icon_rect_offline_sensor_rpam01, R.drawable.device_icon_rect_offline_sensor_sp01, R.drawable.device_icon_rect_offline_smoke, R.drawable.device_icon_rect_offline_water, R.drawable.device_icon_rect_offline_siren,
            R.drawable.device_icon_rect_offline_air_station, R.drawable.device_icon_rect_offline_thermostat, R.drawable.device_icon_rect_offline_powerextension, R.drawable.device_icon_rect_offline_smartplug01,
            R.drawable.device_icon_rect_offline_smartplug02, R.drawable.device_icon_rect_offline_router, R.drawable.device_icon_rect_offline_bulb, R.drawable.device_icon_rect_offline_disco_light,
            R.drawable.device_icon_rect_offline_meter, R.drawable.device_icon_rect_offline_sound, R.drawable.device_icon_rect_offline_door_lock};

    /**
     * Read by getOnlineCoverIconResId with the same id - 101 index as the detail arrays, so it
     * needs the same 32-entry order.
     */
    static public final int[] DEVICE_COVER_ICON_ONLINE_RES_IDS = { R.drawable.device_icon_air_conditioner, R.drawable.device_icon_dehumidifier, R.drawable.device_icon_game_console, R.drawable.device_icon_kettle,
            R.drawable.device_icon_fan, R.drawable.device_icon_tv, R.drawable.device_icon_laptop, R.drawable.device_icon_lamp, R.drawable.device_icon_heater, R.drawable.device_icon_motion_sensor,
            R.drawable.device_icon_motion_sensor_s155, R.drawable.device_icon_babycam, R.drawable.device_icon_ipcam, R.drawable.device_icon_ipcam_5020l, R.drawable.device_icon_nvr, R.drawable.device_icon_gateway,
            R.drawable.device_icon_sensor_rpam01, R.drawable.device_icon_sensor_sp01, R.drawable.device_icon_smoke, R.drawable.device_icon_water, R.drawable.device_icon_siren, R.drawable.device_icon_air_station,
            R.drawable.device_icon_thermostat, R.drawable.device_icon_powerextension, R.drawable.device_icon_smartplug01, R.drawable.device_icon_smartplug02, R.drawable.device_icon_router,
            R.drawable.device_icon_bulb, R.drawable.device_icon_disco_light, R.drawable.device_icon_meter, R.drawable.device_icon_sound, R.drawable.device_icon_door_lock };
    
    /**
     * Offline counterpart of the cover array; inserting an entry here without the same insertion
     * in the enum and the other arrays shifts every later icon to the wrong drawable.
     */
    static public final int[] DEVICE_COVER_ICON_OFFLINE_RES_IDS = { R.drawable.device_icon_offline_air_conditioner, R.drawable.device_icon_offline_dehumidifier, R.drawable.device_icon_offline_game_console,
            R.drawable.device_icon_offline_kettle, R.drawable.device_icon_offline_fan, R.drawable.device_icon_offline_tv, R.drawable.device_icon_offline_laptop, R.drawable.device_icon_offline_lamp,
            R.drawable.device_icon_offline_heater, R.drawable.device_icon_offline_motion_sensor, R.drawable.device_icon_offline_motion_sensor_s155, R.drawable.device_icon_offline_babycam,
            R.drawable.device_icon_offline_ipcam, R.drawable.device_icon_offline_ipcam_5020l, R.drawable.device_icon_offline_nvr, R.drawable.device_icon_offline_gateway,
            R.drawable.device_icon_offline_sensor_rpam01, R.drawable.device_icon_offline_sensor_sp01, R.drawable.device_icon_offline_smoke, R.drawable.device_icon_offline_water, R.drawable.device_icon_offline_siren,
            R.drawable.device_icon_offline_air_station, R.drawable.device_icon_offline_thermostat, R.drawable.device_icon_offline_powerextension, R.drawable.device_icon_offline_smartplug01,
            R.drawable.device_icon_offline_smartplug02, R.drawable.device_icon_offline_router, R.drawable.device_icon_offline_bulb, R.drawable.device_icon_offline_disco_light,
            R.drawable.device_icon_offline_meter, R.drawable.device_icon_offline_sound, R.drawable.device_icon_offline_door_lock};

    static public enum DeviceIcon
    {
        /**
         * Ids run without gaps from 101 to 132. A new icon needs the next id and one entry at the
         * matching position in each of the four drawable arrays, or the index math reads the wrong
         * drawable or runs past the end.
         */
        AIRCONDITIONER(101), DEHUMIDIFIER(102), GAMECONSOLE(103), KETTLE(104), FAN(105), TV(106), LAPTOP(107), LAMP(108), HEATER(109), MOTIONDETECTOR_SQUARE(110), MOTIONDETECTOR_ROUND(111), BABYCAM(
                112), IPCAM(113), IPCAM_5020L(114), NVR(115), GATEWAY(116), CONTACTSENSOR(117), PIRSENSOR(118), SMOKEDETECTOR(
                119), WATERDETECTOR(120), SIREN(121), AIRSTATION(
                122), THERMOSTAT(123), POWEREXTENSION(124), SMARTPLUG2(125), SMARTPLUGTHERMO(126), ROUTER(127), BULB(128), DISCOLIGHT(
                129), METER(130), SOUNDDETECTOR(131), DOOR_LOCK(132);

        /**
         * Filled once by the static block below, after all constants exist, and only read
         * afterwards.
         */
        private static final Map<Integer, DeviceIcon> lookup = new HashMap<Integer, DeviceIcon>();

        static
        {
            for (DeviceIcon icon : EnumSet.allOf(DeviceIcon.class))
                lookup.put(icon.getId(), icon);
        }

        private int id;

        private DeviceIcon()
        {
        }

        private DeviceIcon(int id)
        {
            this.id = id;
        }

        public int getId()
        {
            return id;
        }

        /**
         * Returns null for an id with no icon, such as 100 or 133.
         */
        public static DeviceIcon fromId(int id)
        {
            return lookup.get(id);
        }

        /**
         * Parses a stored numeric string: "113" gives IPCAM. "abc" and null both make parseInt
         * throw NumberFormatException, which is caught, and "999" parses but has no icon, so all
         * three give null.
         */
        public static DeviceIcon fromId(String sid)
        {
            DeviceIcon di = null;
            try
            {
                int id = Integer.parseInt(sid);
                di = DeviceIcon.fromId(id);
            }
            catch (NumberFormatException e)
            {

            }
            return di;
        }
    }

    /**
     * Several device types share an icon: both siren types map to SIREN, and IPCamNipca and
     * IPCamNotSupported both map to IPCAM.
     */
    static public DeviceIcon getDefaultIcon(MDBaseDevice.Type deviceType)
    {
        DeviceIcon icon;
        switch (deviceType)
        {
            case PlugBasic:
                icon = DeviceIcon.SMARTPLUG2;
                break;
            case PlugAdvanced:
                icon = DeviceIcon.SMARTPLUGTHERMO;
                break;
            case Gateway:
                icon = DeviceIcon.GATEWAY;
                break;
            case WaterDetector:
                icon = DeviceIcon.WATERDETECTOR;
                break;
            case MotionDetector:
                icon = DeviceIcon.MOTIONDETECTOR_SQUARE;
                break;
            case SmokeDetector:
                icon = DeviceIcon.SMOKEDETECTOR;
                break;
            case SoundDetector:
                icon = DeviceIcon.SOUNDDETECTOR;
                break;
            case SirenZ5:
            case SirenS2:
                icon = DeviceIcon.SIREN;
                break;
            case DoorSensor:
                icon = DeviceIcon.CONTACTSENSOR;
                break;
            case PIR:
                icon = DeviceIcon.PIRSENSOR;
                break;
            case IPCamLegacy:
                icon = DeviceIcon.IPCAM_5020L;
                break;
            case IPCamNipca:
            case IPCamNotSupported:
                icon = DeviceIcon.IPCAM;
                break;
            case Meter:
                icon = DeviceIcon.METER;
                break;
            case DoorLock:
                icon = DeviceIcon.DOOR_LOCK;
                break;
            // Catches every device type not named above, so a new type gets AIRCONDITIONER until
            // it is given its own case.
            default:
                icon = DeviceIcon.AIRCONDITIONER;
                break;
        }

        return icon;
    }
    
    /**
     * Example: SIREN has id 121, so arrayNo is 20 and the 21st cover drawable is returned; the
     * enum's ids keep the index within 0 to 31.
     */
    static public int getOnlineCoverIconResId(DeviceIcon icon)
    {
        int arrayNo = icon.getId() - DEVICE_ICON_START_VALUE;
        return DeviceImageConfig.DEVICE_COVER_ICON_ONLINE_RES_IDS[arrayNo];
    }
    
    /**
     * Uses the same index as getOnlineCoverIconResId on the offline array, so an icon's online and
     * offline cover images sit at equal positions.
     */
    static public int getOfflineCoverIconResId(DeviceIcon icon)
    {
        int arrayNo = icon.getId() - DEVICE_ICON_START_VALUE;
        return DeviceImageConfig.DEVICE_COVER_ICON_OFFLINE_RES_IDS[arrayNo];
    }

    /**
     * Detail views use the rect drawables with the same index math; for example TV (106) reads
     * index 5.
     */
    static public int getOnlineDetailIconResId(DeviceIcon icon)
    {
        int arrayNo = icon.getId() - DEVICE_ICON_START_VALUE;
        return DeviceImageConfig.DEVICE_DETAIL_ICON_ONLINE_RES_IDS[arrayNo];
    }
    
    /**
     * The icon must be non-null, since getId is called on it before any lookup.
     */
    static public int getOfflineDetailIconResId(DeviceIcon icon)
    {
        int arrayNo = icon.getId() - DEVICE_ICON_START_VALUE;
        return DeviceImageConfig.DEVICE_DETAIL_ICON_OFFLINE_RES_IDS[arrayNo];
    }

    /**
     * Returns a color resource id, not a color value. The groups match getBGColor one for one:
     * pink with RED, dpgreen with GREEN, blue with BLUE, yellow with YELLOW and green with GRASS.
     * Adding an icon means placing it in the matching group in both switches.
     */
    static public int getIconColor(DeviceIcon deviceIcon)
    {
        int resId;
        // Every DeviceIcon constant is named in one of the five groups below, so gray is reached
        // only by a constant that has no case.
        switch (deviceIcon)
        {
            case BABYCAM:
            case HEATER:
            case KETTLE:
            case SOUNDDETECTOR:
                resId = R.color.pink;
                break;
            case IPCAM:
            case IPCAM_5020L:
            case GAMECONSOLE:
            case MOTIONDETECTOR_ROUND:
                resId = R.color.dpgreen;
                break;
            case AIRCONDITIONER:
            case SMARTPLUG2:
            case CONTACTSENSOR:
            case WATERDETECTOR:
            case NVR:
            case TV:
            case SMARTPLUGTHERMO:
            case THERMOSTAT:
            case DOOR_LOCK:
                resId = R.color.blue;
                break;
            case SIREN:
            case GATEWAY:
            case BULB:
            case LAMP:
            case FAN:
            case SMOKEDETECTOR:
            case DISCOLIGHT:
                resId = R.color.yellow;
                break;
            case PIRSENSOR:
            case MOTIONDETECTOR_SQUARE:
            case DEHUMIDIFIER:
            case LAPTOP:
            case ROUTER:
            case POWEREXTENSION:
            case AIRSTATION:
            case METER:
                resId = R.color.green;
                break;
            default:
                resId = R.color.gray;
                break;
        }
        return resId;
    }
    
    /**
     * Returns a BGColor whose getId indexes BGImageConfig.BACKGROUND_RES_IDS; for example KETTLE
     * lands in the RED group, id 2, the third background drawable.
     */
    static public BGColor getBGColor(DeviceIcon deviceIcon)
    {
        BGColor color;
        switch (deviceIcon)
        {
            case BABYCAM:
            case HEATER:
            case KETTLE:
            case SOUNDDETECTOR:
                color = BGColor.RED;
                break;
            case IPCAM:
            case IPCAM_5020L:
            case GAMECONSOLE:
            case MOTIONDETECTOR_ROUND:
                color = BGColor.GREEN;
                break;
            case AIRCONDITIONER:
            case SMARTPLUG2:
            case CONTACTSENSOR:
            case WATERDETECTOR:
            case NVR:
            case TV:
            case SMARTPLUGTHERMO:
            case THERMOSTAT:
            case DOOR_LOCK:
                color = BGColor.BLUE;
                break;
            case SIREN:
            case GATEWAY:
            case BULB:
            case LAMP:
            case FAN:
            case SMOKEDETECTOR:
            case DISCOLIGHT:
                color = BGColor.YELLOW;
                break;
            case PIRSENSOR:
            case MOTIONDETECTOR_SQUARE:
            case DEHUMIDIFIER:
            case LAPTOP:
            case ROUTER:
            case POWEREXTENSION:
            case AIRSTATION:
            case METER:
                color = BGColor.GRASS;
                break;
            // As in getIconColor, reached only by a constant not named in any case above.
            default:
                color = BGColor.GRAY;
                break;
        }
        return color;
    }
}
