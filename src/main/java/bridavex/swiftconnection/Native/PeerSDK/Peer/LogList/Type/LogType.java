/*
 * Defines the integer codes for log entry kinds and turns a code into display text. Codes 0
 * through 29 are device and user events, and 30 through 34 are detection and network-input events.
 * tostring maps each code to a string resource through the given Context. Any other code falls
 * back to a fixed literal.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.LogList.Type;

import android.content.Context;

import bridavex.swiftconnection.R;

public class LogType {
    /**
     * Codes run in a contiguous range from 0 to 29 with no gaps, and the extra codes continue from
     * 30, so every value from 0 to 34 has exactly one constant.
     */
    public static final int LogType_PowerOn = 0;
    public static final int LogType_RecordCH = 1;
    public static final int LogType_VLoss = 2;
    public static final int LogType_Sensor = 3;
    public static final int LogType_Motion = 4;
    public static final int LogType_Login = 5;
    public static final int LogType_Logout = 6;
    public static final int LogType_ConfigExport = 7;
    public static final int LogType_ConfigDefault = 8;
    public static final int LogType_ConfigImport = 9;
    public static final int LogType_LogExport = 10;
    public static final int LogType_LogClear = 11;
    public static final int LogType_ChangeDateTime = 12;
    public static final int LogType_ChangeRecordSetting = 13;
    public static final int LogType_HDDFormat = 14;
    public static final int LogType_HDDSet = 15;
    public static final int LogType_Upgrade = 16;
    public static final int LogType_Backup = 17;
    public static final int LogType_ChangeAdminPass = 18;
    public static final int LogType_NoHDD = 19;
    public static final int LogType_HDDFull = 20;
    public static final int LogType_HDDError = 21;
    public static final int LogType_MCUError = 22;
    public static final int LogType_SystemError = 23;
    public static final int LogType_WriteError = 24;
    public static final int LogType_Reboot = 25;
    /**
     * Each Stop code is paired with a start code: VLoss 2 with 26, Sensor 3 with 27, and Motion 4
     * with 28.
     */
    public static final int LogType_VLossStop = 26;
    public static final int LogType_SensorStop = 27;
    public static final int LogType_MotionStop = 28;
    public static final int LogType_PowerOff = 29;

    /**
     * These five codes follow PowerOff; tostring maps II and IO to the NetIn and NetOut strings,
     * and LR, FR and PP to line detection, field detection and people counting.
     */
    public static final int LogType_II = 30;
    public static final int LogType_IO = 31;
    public static final int LogType_LR = 32;
    public static final int LogType_FR = 33;
    public static final int LogType_PP = 34;

    /**
     * Returns localized text for a log code by looking up a string resource through
     * context.getResources(). For valid codes the context must not be null, because the lookup
     * dereferences it. For an unknown code the context is never touched.
     */
    public static String tostring(Context context, int type) {
        // The cases are not listed in numeric order; PowerOff and the Stop codes sit next to their
        // start codes. All 35 constants from 0 to 34 still have a case, so only values outside
        // that range reach default.
        switch (type) {
            case LogType_PowerOn:
                // getString throws Resources.NotFoundException if a referenced id has no resource
                // in the current configuration.
                return context.getResources().getString(R.string.powerOn);
            case LogType_PowerOff:
                return context.getResources().getString(R.string.powerOff);
            // RecordCH resolves to the same error string as ConfigDefault, so a caller cannot tell
            // these two codes apart by their text.
            case LogType_RecordCH:
                return context.getResources().getString(R.string.error);
            case LogType_VLoss:
                return context.getResources().getString(R.string.videoLoss);
            case LogType_VLossStop:
                return context.getResources().getString(R.string.videoLossStop);
            case LogType_SensorStop:
                return context.getResources().getString(R.string.sensorStop);
            case LogType_Sensor:
                return context.getResources().getString(R.string.sensor);
            case LogType_Motion:
                return context.getResources().getString(R.string.videoMotion);
            case LogType_MotionStop:
                return context.getResources().getString(R.string.videoMotionStop);
            case LogType_Login:
                return context.getResources().getString(R.string.userLogin);
            case LogType_Logout:
                return context.getResources().getString(R.string.userLogout);
            case LogType_ConfigExport:
                return context.getResources().getString(R.string.exportConfiguration);
            case LogType_ConfigDefault:
                return context.getResources().getString(R.string.error);
            case LogType_ConfigImport:
                return context.getResources().getString(R.string.importConfiguration);
            case LogType_LogExport:
                return context.getResources().getString(R.string.exportLogs);
            case LogType_LogClear:
                return context.getResources().getString(R.string.clearLogs);
            case LogType_ChangeDateTime:
                return context.getResources().getString(R.string.changeDateTime);
            case LogType_ChangeRecordSetting:
                return context.getResources().getString(R.string.chageRecordConfig);
            case LogType_HDDFormat:
                return context.getResources().getString(R.string.hddFormat);
            case LogType_HDDSet:
                return context.getResources().getString(R.string.setHddRecordFlag);
            case LogType_Upgrade:
                return context.getResources().getString(R.string.systemUpgrade);
            case LogType_Backup:
                return context.getResources().getString(R.string.backup);
            case LogType_ChangeAdminPass:
                return context.getResources().getString(R.string.setAdminPassword);
            case LogType_NoHDD:
                return context.getResources().getString(R.string.noHdd);
            case LogType_HDDFull:
                return context.getResources().getString(R.string.hddFull);
            case LogType_HDDError:
                return context.getResources().getString(R.string.hddError);
            case LogType_MCUError:
                return context.getResources().getString(R.string.mcuError);
            case LogType_SystemError:
                return context.getResources().getString(R.string.systemError);
            case LogType_WriteError:
                return context.getResources().getString(R.string.writeError);
            case LogType_Reboot:
                return context.getResources().getString(R.string.reboot);
            case LogType_II:
                return context.getResources().getString(R.string.NetIn);
            case LogType_IO:
                return context.getResources().getString(R.string.NetOut);
            case LogType_LR:
                return context.getResources().getString(R.string.lineDetection);
            case LogType_FR:
                return context.getResources().getString(R.string.fieldDetection);
            case LogType_PP:
                return context.getResources().getString(R.string.peopleCounting);
            // Returns a hard-coded English literal rather than a resource, so it is the same in
            // every locale. For example, -1 or 35 yields "Undefined" even when context is null.
            default:
                return   "Undefined";
        }
    }
}
