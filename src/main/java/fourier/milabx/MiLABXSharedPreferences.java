/*
 * Bridges the app's preference store and its preference model classes. At startup it loads the
 * language, measurement list and experiment settings, and at shutdown it saves the experiment
 * settings back. It also exposes the measurement list for reading and writing. Finally, it maps a
 * sensor code plus a channel position to the unit selection stored for that kind of measurement,
 * by scanning fixed tables of sensor codes in a set order.
 */
package fourier.milabx;

import android.content.ContextWrapper;

import com.talvatra.lab_mate.EnumSensors;

import fourier.milabx.preferences.experiment.ExperimentSharedPreferences;
import fourier.milabx.preferences.language.Language;
import fourier.milabx.preferences.measurement.Measurement;
import fourier.milabx.preferences.measurement.MeasurementList;

import java.util.ArrayList;

/*
 * Helper class for managing the application's shared preferences.
 * Language, Measurement and Experiment preference states are loaded
 * from preferences; Experiment states are saved back to preferences.
 * */
public class MiLABXSharedPreferences {
    /**
     * Called from MiLABXApplication.onCreate, before the data manager is initialized.
     */
    public static void fromSharedPreferences(ContextWrapper wrapper) {
        // Load application language preference settings
        Language.setFromPreference(wrapper, "MiLABXLanguagePreferenceKey");
        // The returned list is discarded here; only the loading step matters at startup.
        MeasurementList.setFromPreferences(wrapper);
        ExperimentSharedPreferences.setFromPreferences(wrapper);
    }

    /**
     * Only experiment settings are written here; measurement changes are stored through
     * commitMeasurementPrefs.
     */
    public static void toSharedPreferences(ContextWrapper wrapper) {
        ExperimentSharedPreferences.setToPreferences(wrapper);
    }

    // Loads and returns the stored measurement list
    public static ArrayList<Measurement> measurementPrefs(ContextWrapper wrapper) {
        return MeasurementList.setFromPreferences(wrapper);
    }

    /**
     * Stores the given list through MeasurementList, the counterpart of measurementPrefs.
     */
    public static void commitMeasurementPrefs(ContextWrapper wrapper, ArrayList<Measurement> measurementList) {
        MeasurementList.setToPreferences(wrapper, measurementList);
    }

    /**
     * Returns the selection index of the Measurement whose name matches the kind of quantity a
     * sensor channel reports. Tables are tried in a fixed order and the first match decides, so a
     * code listed in several tables resolves by position. For example, code 82 gives acceleration
     * at position 5, distance at 1 and speed at 4, and any other position falls through to the
     * angle table, which ignores position.
     */
    public static int measurementUnitIndex(ContextWrapper wrapper, EnumSensors sensor, int position) {
        // Fetched once per call and shared by every table below. Names are compared with the
        // localized string resources, so a stored name matches only if it equals the resource text
        // in the current locale.
        ArrayList<Measurement> measurementList = MeasurementList.setFromPreferences(wrapper);

        // Only pair tables assign this, and they return at once, so it is still 0 whenever a later
        // line is reached.
        int indx = 0;
        // Pair tables match on both sensor code and position. Once a pair matches, the method
        // returns right after the name search, yielding 0 if no measurement named acceleration
        // exists.
        for (int[] sublist: new int[][] {{-100,0}, {-100,1}, {-100,2}, {-10006,0}, {96,0},{1024,0},
                {-1088,0}, {-1089,0}, {5120,0}, {5184, 0}, {5185, 0}, {-10037,5}, {-10019,2},
                {-10028,2}, {45,2}, {82,5}, {98,2}, {1280,2}, {34,2}}) {
            if (sublist[0] == sensor.getVal() && sublist[1] == position) {
                for(Measurement measurement : measurementList) {
                    if (measurement.getName().compareTo(wrapper.getString(R.string.acceleration)) == 0) {
                        indx = measurement.getSelection();
                        break;
                    }
                }
                return  indx;
            }
        }

        // Single-code tables ignore position and return only when the named measurement is found.
        // Otherwise the scan continues into the later tables rather than returning 0.
        for (int sublist: new int[]{-106, -10011, -10012, -10014, -10015, 2, 86, 23, 24, 27, 29, 93, 576, 2368, 2624, 4352, 4864}) {
            if (sublist == sensor.getVal()) {
                for(Measurement measurement : measurementList) {
                    if (measurement.getName().compareTo(wrapper.getString(R.string.temperature)) == 0) {
                        return measurement.getSelection();
                    }
                }
            }
        }

        for (int sublist: new int[]{-10017, -10032, 1, 50, 81, 32, 4608}) {
            if (sublist == sensor.getVal()) {
                for(Measurement measurement : measurementList) {
                    if (measurement.getName().compareTo(wrapper.getString(R.string.pressure)) == 0) {
                        return measurement.getSelection();
                    }
                }
            }
        }

        for (int s: new int[]{-10008, -10009, 19}) {
            if (s == sensor.getVal()) {
                for(Measurement measurement : measurementList) {
                    if (measurement.getName().compareTo(wrapper.getString(R.string.current)) == 0) {
                        return measurement.getSelection();
                    }
                }
            }
        }

        for (int[] sublist : new int[][]{{91, 2}, {-10030, 2}, {-10033, 2}, {47, 2}, {51, 2}}) {
            if (sublist[0] == sensor.getVal() && sublist[1] == position) {
                for (Measurement measurement: measurementList) {
                    if (measurement.getName().compareTo(wrapper.getString(R.string.weight)) == 0) {
                        indx = measurement.getSelection();
                        break;
                    }
                }
                return indx;
            }
        }

        // The entry {-10019, 0} differs from the acceleration entry {-10019, 2} only by position,
        // so that sensor code gives distance on channel 0 and acceleration on channel 2.
        for (int[] sublist : new int[][]{{-10019, 0}, {-10028, 0}, {45, 1}, {-10037, 1}, {82, 1}, {98, 1}, {1280, 0}, {34, 0}, {-102,2}}) {
            if (sublist[0] == sensor.getVal() && sublist[1] == position) {
                for (Measurement measurement: measurementList) {
                    if (measurement.getName().compareTo(wrapper.getString(R.string.distance)) == 0) {
                        indx = measurement.getSelection();
                        break;
                    }
                }
                return indx;
            }
        }

        for (int sublist : new int[]{-10031, -10034, -10049, -10050, -10051, 48, 52, 3072, 3136, 3200, 3073, 3137, 5376, 5440, 5441}) {
            if (sublist == sensor.getVal()) {
                for (Measurement measurement: measurementList) {
                    if (measurement.getName().compareTo(wrapper.getString(R.string.magneticInduction)) == 0) {
                        return measurement.getSelection();
                    }
                }
            }
        }

        for (int sublist : new int[]{-10035, -10039, 37, 61, 2048, 1808, 1824, 1840, 1856, 1872, 1888, 1904, 1920, 1936, 1793}) {
            if (sublist == sensor.getVal()) {
                for (Measurement measurement : measurementList) {
                    if (measurement.getName().compareTo(wrapper.getString(R.string.concentration)) == 0) {
                        return measurement.getSelection();
                    }
                }
            }
        }

        for (int s: new int[]{-10022, 512}) {
            if (s == sensor.getVal()) {
                for (Measurement measurement: measurementList) {
                    if (measurement.getName().compareTo(wrapper.getString(R.string.conductivity)) == 0) {
                        return measurement.getSelection();
                    }
                }
            }
        }

        for (int s: new int[]{-10040, -10047, 1536, 1537}) {
            if (s == sensor.getVal()) {
                for (Measurement measurement: measurementList) {
                    if (measurement.getName().compareTo(wrapper.getString(R.string.electrostaticcharge)) == 0) {
                        return measurement.getSelection();
                    }
                }
            }
        }

        // Several of these codes recur in the flow rate table with other positions, so position
        // picks between the two: code 75 gives volume at position 1 and flow rate at position 2.
        for (int[] sublist : new int[][]{{42, 0}, {-10060, 0}, {-10025, 1}, {75, 1}, {75, 1}, {-10023, 1}, {40, 1}}) {
            if (sublist[0] == sensor.getVal() && sublist[1] == position) {
                for (Measurement measurement: measurementList) {
                    if (measurement.getName().compareTo(wrapper.getString(R.string.volume)) == 0) {
                        indx = measurement.getSelection();
                        break;
                    }
                }
                return indx;
            }
        }

        // Code -102 gives distance at position 2 through the earlier table and speed at position 3
        // here.
        for (int[] sublist : new int[][]{{43, 0}, {-10026, 0}, {-102, 3}, {-10037, 4}, {82, 4}, {98, 0}, {34, 1}, {1280 ,1}}) {
            if (sublist[0] == sensor.getVal() && sublist[1] == position) {
                for (Measurement measurement : measurementList) {
                    if (measurement.getName().compareTo(wrapper.getString(R.string.speed)) == 0) {
                        indx = measurement.getSelection();
                        break;
                    }
                }
                return indx;
            }
        }

        // Reached for codes 82 and -10037 only when their position matched none of the
        // acceleration, distance or speed pairs, for example -10037 at position 0, 2 or 3.
        for (int s : new int[]{82, -10037})
        {
            if (s == sensor.getVal()) {
                for (Measurement measurement: measurementList) {
                    if (measurement.getName().compareTo(wrapper.getString(R.string.angle)) == 0) {
                        return measurement.getSelection();
                    }
                }
            }
        }

        for (int[] s : new int[][] {{-10023, 0}, {-10025, 2}, {42, 1},{40 ,0},{-10060,1},{75,2}})
        {
            if (s[0] == sensor.getVal() && s[1] == position) {
                for (Measurement measurement: measurementList) {
                    if (measurement.getName().compareTo(wrapper.getString(R.string.flowrate)) == 0) {
                        indx = measurement.getSelection();
                        break;
                    }
                }
                return indx;
            }
        }

        // Reached when no table matched, or when a matched single-code table lacked its named
        // measurement; the result is then 0.
        return indx;
    }
}
