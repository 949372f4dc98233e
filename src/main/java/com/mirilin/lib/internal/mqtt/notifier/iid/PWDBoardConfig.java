/*
 * Defines the characteristic codes of one service and two ways to turn them into the string names
 * used elsewhere. Each code is paired with the service code through TopicGenerator.genIID to give
 * a long key, and a static LongSparseArray maps each key to a name. genSupportList maps raw code
 * strings straight to the same names with a switch, without going through the keys. The map is
 * filled once, in a static block that runs at class load after every key field has been computed,
 * and getConfigMap hands out that single instance. Nothing ties the map and the switch together,
 * so adding a characteristic means adding a code constant, a key field, a put and a case by hand.
 */
package com.mirilin.lib.internal.mqtt.notifier.iid;

import android.annotation.SuppressLint;
import android.util.LongSparseArray;

import com.mirilin.lib.internal.mqtt.TopicGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Android lint's NewApi check is silenced for the whole class, so lint reports no API-level
 * warnings for any member here, including members added later.
 */
@SuppressLint("NewApi")
public class PWDBoardConfig {

	/**
	 * Service code shared by every key below except IID_NAME; changing it changes every key built
	 * from it at class load, so a lookup with a key made from the old value would miss.
	 */
	public static final String SERVICE_PWD_BOARD = "287";

	/**
	 * The switch in genSupportList matches characteristic codes as exact, case-sensitive strings,
	 * so "c0" would not match CHAR_CUMULATIVE_ELECTRIC_ENERGY_NORMAL. Two case labels in that
	 * switch with the same string would not compile, so each code used there must be distinct.
	 */
	public static final String CHAR_OPERATION_STATUS = "80";
	public static final String CHAR_CUMULATIVE_ELECTRIC_ENERGY_NORMAL = "C0";
	public static final String CHAR_CUMULATIVE_ELECTRIC_ENERGY_REVERSE = "C1";
	public static final String CHAR_UNIT_OF_CUMULATIVE_ELECTRIC_ENERGY = "C2";
	/**
	 * These three codes are four characters long, while the other codes here are two;
	 * genSupportList compares the whole string, so only the full "87C3" maps to a name, and a bare
	 * "C3" maps to nothing.
	 */
	public static final String CHAR_CUMULATIVE_ELECTRIC_ENERGY_NORMAL_HISTORY = "87C3";
	public static final String CHAR_CUMULATIVE_ELECTRIC_ENERGY_REVERSE_HISTORY = "87C4";
	public static final String CHAR_DAY_OF_CUMULATIVE_ELECTRIC_ENERGY_HISTORY = "87C5";
	public static final String CHAR_INSTANT_ELECTRIC_ENERGY = "C6";
	public static final String CHAR_INSTANT_CURRENT_PHRASE = "C7";
	public static final String CHAR_INSTANT_VOLTAGE_PHRASE = "C8";
	public static final String CHAR_MASTER_RATED_CAPACITY = "B0";
	public static final String CHAR_SIMPLEX_MEASURED_CHANNELS_NUMBER = "B1";
	public static final String CHAR_CUM_EE_SIMPLEX_CHANNELS_RANGE = "B2";
	public static final String CHAR_CUM_EE_SIMPLEX_CONSUMPTION_LIST = "B3";
	public static final String CHAR_INSTANT_EC_SIMPLEX_CHANNELS_RANGE = "B4";
	public static final String CHAR_INSTANT_EC_SIMPLEX_CURRENT_LIST = "B5";
	public static final String CHAR_INSTANT_EE_SIMPLEX_CHANNELS_RANGE = "B6";
	public static final String CHAR_INSTANT_EC_SIMPLEX_CONSUMPTION_LIST = "B7";
	public static final String CHAR_DUPLEX_MEASURED_CHANNELS_NUMBER = "B8";
	public static final String CHAR_CUM_EE_DUPLEX_CHANNELS_RANGE = "B9";
	public static final String CHAR_CUM_EE_DUPLEX_CONSUMPTION_LIST = "BA";
	public static final String CHAR_INSTANT_EC_DUPLEX_CHANNELS_RANGE = "BB";
	public static final String CHAR_INSTANT_EC_DUPLEX_CONSUMPTION_LIST = "BC";
	public static final String CHAR_INSTANT_EE_DUPLEX_CHANNELS_RANGE = "BD";
	public static final String CHAR_INSTANT_EE_DUPLEX_CONSUMPTION_LIST = "BE";
	/**
	 * Channel codes run D0 through DF and then E0 through EF, one per channel in order, so channel
	 * 1 is D0, channel 16 is DF and channel 17 is E0; the key field, the map name and the switch
	 * case for each channel all carry the same number.
	 */
	public static final String CHAR_CHANNEL_1 = "D0";
	public static final String CHAR_CHANNEL_2 = "D1";
	public static final String CHAR_CHANNEL_3 = "D2";
	public static final String CHAR_CHANNEL_4 = "D3";
	public static final String CHAR_CHANNEL_5 = "D4";
	public static final String CHAR_CHANNEL_6 = "D5";
	public static final String CHAR_CHANNEL_7 = "D6";
	public static final String CHAR_CHANNEL_8 = "D7";
	public static final String CHAR_CHANNEL_9 = "D8";
	public static final String CHAR_CHANNEL_10 = "D9";
	public static final String CHAR_CHANNEL_11 = "DA";
	public static final String CHAR_CHANNEL_12 = "DB";
	public static final String CHAR_CHANNEL_13 = "DC";
	public static final String CHAR_CHANNEL_14 = "DD";
	public static final String CHAR_CHANNEL_15 = "DE";
	public static final String CHAR_CHANNEL_16 = "DF";
	public static final String CHAR_CHANNEL_17 = "E0";
	public static final String CHAR_CHANNEL_18 = "E1";
	public static final String CHAR_CHANNEL_19 = "E2";
	public static final String CHAR_CHANNEL_20 = "E3";
	public static final String CHAR_CHANNEL_21 = "E4";
	public static final String CHAR_CHANNEL_22 = "E5";
	public static final String CHAR_CHANNEL_23 = "E6";
	public static final String CHAR_CHANNEL_24 = "E7";
	public static final String CHAR_CHANNEL_25 = "E8";
	public static final String CHAR_CHANNEL_26 = "E9";
	public static final String CHAR_CHANNEL_27 = "EA";
	public static final String CHAR_CHANNEL_28 = "EB";
	public static final String CHAR_CHANNEL_29 = "EC";
	public static final String CHAR_CHANNEL_30 = "ED";
	public static final String CHAR_CHANNEL_31 = "EE";
	public static final String CHAR_CHANNEL_32 = "EF";

	/**
	 * "C0" is the same string as CHAR_CUMULATIVE_ELECTRIC_ENERGY_NORMAL, and "C7" for the R
	 * current below equals CHAR_INSTANT_CURRENT_PHRASE, so passing either constant to
	 * genSupportList yields "command_cumulative_electric_energy_normal" or
	 * "command_instant_current_phrase" respectively; none of these five constants has its own key
	 * field or map entry.
	 */
	public static final String CHAR_CHANNEL_CUMULATIVE_AMOUNT_ELECTRIC_ENERGY_N = "C0";
	public static final String CHAR_CHANNEL_INSTANTANEOUS_ELECTRIC_CURRENTS_T = "F7";
	public static final String CHAR_CHANNEL_INSTANTANEOUS_ELECTRIC_CURRENTS_R = "C7";
	/**
	 * "BB" equals CHAR_INSTANT_EC_DUPLEX_CHANNELS_RANGE, so this constant gives
	 * "command_instant_ec_duplex_channels_range" in genSupportList; "AA" matches no case there and
	 * adds nothing.
	 */
	public static final String CHAR_INSTANT_PHRASE_R = "AA";
	public static final String CHAR_INSTANT_PHRASE_T = "BB";

	/**
	 * Built from its own pair of codes rather than SERVICE_PWD_BOARD. It has a map entry,
	 * "command_name", but no case in genSupportList, so that name is reachable only through the
	 * map.
	 */
	public static final long IID_NAME = TopicGenerator.genIID("3e", "23");
	/**
	 * Every key is computed by TopicGenerator.genIID while the class initializes, in declaration
	 * order; an exception thrown there surfaces as ExceptionInInitializerError on first use of the
	 * class, and later uses fail with NoClassDefFoundError.
	 */
	public static final long IID_OPERATION_STATUS = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_OPERATION_STATUS);
	public static final long IID_CUMULATIVE_ELECTRIC_ENERGY_NORMAL = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CUMULATIVE_ELECTRIC_ENERGY_NORMAL);
	public static final long IID_CUMULATIVE_ELECTRIC_ENERGY_REVERSE = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CUMULATIVE_ELECTRIC_ENERGY_REVERSE);
	public static final long IID_UNIT_OF_CUMULATIVE_ELECTRIC_ENERGY = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_UNIT_OF_CUMULATIVE_ELECTRIC_ENERGY);
	public static final long IID_CUMULATIVE_ELECTRIC_ENERGY_NORMAL_HISTORY = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CUMULATIVE_ELECTRIC_ENERGY_NORMAL_HISTORY);
	public static final long IID_CUMULATIVE_ELECTRIC_ENERGY_REVERSE_HISTORY = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CUMULATIVE_ELECTRIC_ENERGY_REVERSE_HISTORY);
	public static final long IID_DAY_OF_CUMULATIVE_ELECTRIC_ENERGY_HISTORY = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_DAY_OF_CUMULATIVE_ELECTRIC_ENERGY_HISTORY);
	public static final long IID_INSTANT_ELECTRIC_ENERGY = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_INSTANT_ELECTRIC_ENERGY);
	public static final long IID_INSTANT_CURRENT_PHRASE = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_INSTANT_CURRENT_PHRASE);
	public static final long IID_INSTANT_VOLTAGE_PHRASE = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_INSTANT_VOLTAGE_PHRASE);
	public static final long IID_MASTER_RATED_CAPACITY = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_MASTER_RATED_CAPACITY);
	public static final long IID_SIMPLEX_MEASURED_CHANNELS_NUMBER = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_SIMPLEX_MEASURED_CHANNELS_NUMBER);
	public static final long IID_CUM_EE_SIMPLEX_CHANNELS_RANGE = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CUM_EE_SIMPLEX_CHANNELS_RANGE);
	public static final long IID_CUM_EE_SIMPLEX_CONSUMPTION_LIST = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CUM_EE_SIMPLEX_CONSUMPTION_LIST);
	public static final long IID_INSTANT_EC_SIMPLEX_CHANNELS_RANGE = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_INSTANT_EC_SIMPLEX_CHANNELS_RANGE);
	public static final long IID_INSTANT_EC_SIMPLEX_CURRENT_LIST = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_INSTANT_EC_SIMPLEX_CURRENT_LIST);
	public static final long IID_INSTANT_EE_SIMPLEX_CHANNELS_RANGE = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_INSTANT_EE_SIMPLEX_CHANNELS_RANGE);
	public static final long IID_INSTANT_EC_SIMPLEX_CONSUMPTION_LIST = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_INSTANT_EC_SIMPLEX_CONSUMPTION_LIST);
	public static final long IID_DUPLEX_MEASURED_CHANNELS_NUMBER = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_DUPLEX_MEASURED_CHANNELS_NUMBER);
	public static final long IID_CUM_EE_DUPLEX_CHANNELS_RANGE = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CUM_EE_DUPLEX_CHANNELS_RANGE);
	public static final long IID_CUM_EE_DUPLEX_CONSUMPTION_LIST = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CUM_EE_DUPLEX_CONSUMPTION_LIST);
	public static final long IID_INSTANT_EC_DUPLEX_CHANNELS_RANGE = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_INSTANT_EC_DUPLEX_CHANNELS_RANGE);
	public static final long IID_INSTANT_EC_DUPLEX_CONSUMPTION_LIST = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_INSTANT_EC_DUPLEX_CONSUMPTION_LIST);
	public static final long IID_INSTANT_EE_DUPLEX_CHANNELS_RANGE = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_INSTANT_EE_DUPLEX_CHANNELS_RANGE);
	public static final long IID_INSTANT_EE_DUPLEX_CONSUMPTION_LIST = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_INSTANT_EE_DUPLEX_CONSUMPTION_LIST);
	/**
	 * The 32 channel keys pair the service code with CHAR_CHANNEL_1 through CHAR_CHANNEL_32 in the
	 * same order as their names.
	 */
	public static final long IID_MEASUREMENT_CHANNEL_1 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_1);
	public static final long IID_MEASUREMENT_CHANNEL_2 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_2);
	public static final long IID_MEASUREMENT_CHANNEL_3 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_3);
	public static final long IID_MEASUREMENT_CHANNEL_4 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_4);
	public static final long IID_MEASUREMENT_CHANNEL_5 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_5);
	public static final long IID_MEASUREMENT_CHANNEL_6 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_6);
	public static final long IID_MEASUREMENT_CHANNEL_7 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_7);
	public static final long IID_MEASUREMENT_CHANNEL_8 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_8);
	public static final long IID_MEASUREMENT_CHANNEL_9 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_9);
	public static final long IID_MEASUREMENT_CHANNEL_10 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_10);
	public static final long IID_MEASUREMENT_CHANNEL_11 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_11);
	public static final long IID_MEASUREMENT_CHANNEL_12 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_12);
	public static final long IID_MEASUREMENT_CHANNEL_13 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_13);
	public static final long IID_MEASUREMENT_CHANNEL_14 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_14);
	public static final long IID_MEASUREMENT_CHANNEL_15 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_15);
	public static final long IID_MEASUREMENT_CHANNEL_16 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_16);
	public static final long IID_MEASUREMENT_CHANNEL_17 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_17);
	public static final long IID_MEASUREMENT_CHANNEL_18 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_18);
	public static final long IID_MEASUREMENT_CHANNEL_19 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_19);
	public static final long IID_MEASUREMENT_CHANNEL_20 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_20);
	public static final long IID_MEASUREMENT_CHANNEL_21 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_21);
	public static final long IID_MEASUREMENT_CHANNEL_22 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_22);
	public static final long IID_MEASUREMENT_CHANNEL_23 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_23);
	public static final long IID_MEASUREMENT_CHANNEL_24 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_24);
	public static final long IID_MEASUREMENT_CHANNEL_25 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_25);
	public static final long IID_MEASUREMENT_CHANNEL_26 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_26);
	public static final long IID_MEASUREMENT_CHANNEL_27 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_27);
	public static final long IID_MEASUREMENT_CHANNEL_28 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_28);
	public static final long IID_MEASUREMENT_CHANNEL_29 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_29);
	public static final long IID_MEASUREMENT_CHANNEL_30 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_30);
	public static final long IID_MEASUREMENT_CHANNEL_31 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_31);
	public static final long IID_MEASUREMENT_CHANNEL_32 = TopicGenerator.genIID(SERVICE_PWD_BOARD, CHAR_CHANNEL_32);
		
	/**
	 * Key-to-name table for every characteristic with a key field here; LongSparseArray holds
	 * primitive long keys and keeps them sorted for lookup. The reference is final, but the
	 * contents stay changeable through getConfigMap.
	 */
	private static final LongSparseArray<String> configMap = new LongSparseArray<String>();
	static {
		// This block sits after configMap and every IID field, as Java requires for reads by
		// simple name, and since static initializers run in textual order the keys are already
		// computed when it runs. If two keys ever came out equal, the later put would replace the
		// earlier name.
		configMap.put(IID_NAME,  "command_name");
		configMap.put(IID_OPERATION_STATUS,  "command_operation_status");
		configMap.put(IID_CUMULATIVE_ELECTRIC_ENERGY_NORMAL,  "command_cumulative_electric_energy_normal");
		configMap.put(IID_CUMULATIVE_ELECTRIC_ENERGY_REVERSE,  "command_cumulative_electric_energy_reverse");
		configMap.put(IID_UNIT_OF_CUMULATIVE_ELECTRIC_ENERGY,  "command_unit_of_cumulative_electric_energy");
		configMap.put(IID_CUMULATIVE_ELECTRIC_ENERGY_NORMAL_HISTORY,  "command_cumulative_electric_energy_normal_history");
		configMap.put(IID_CUMULATIVE_ELECTRIC_ENERGY_REVERSE_HISTORY,  "command_cumulative_electric_energy_reverse_history");
		configMap.put(IID_DAY_OF_CUMULATIVE_ELECTRIC_ENERGY_HISTORY,  "command_day_of_cumulative_electric_energy_history");
		configMap.put(IID_INSTANT_ELECTRIC_ENERGY,  "command_instant_electric_energy");
		configMap.put(IID_INSTANT_CURRENT_PHRASE,  "command_instant_current_phrase");
		configMap.put(IID_INSTANT_VOLTAGE_PHRASE,  "command_instant_voltage_phrase");
		configMap.put(IID_MASTER_RATED_CAPACITY,  "command_master_rated_capacity");
		configMap.put(IID_SIMPLEX_MEASURED_CHANNELS_NUMBER,  "command_simplex_measured_channels_number");
		configMap.put(IID_CUM_EE_SIMPLEX_CHANNELS_RANGE,  "command_cum_ee_simplex_channels_range");
		configMap.put(IID_CUM_EE_SIMPLEX_CONSUMPTION_LIST,  "command_cum_ee_simplex_consumption_list");
		configMap.put(IID_INSTANT_EC_SIMPLEX_CHANNELS_RANGE,  "command_instant_ec_simplex_channels_range");
		configMap.put(IID_INSTANT_EC_SIMPLEX_CURRENT_LIST,  "command_instant_ec_simplex_current_list");
		configMap.put(IID_INSTANT_EE_SIMPLEX_CHANNELS_RANGE,  "command_instant_ee_simplex_channels_range");
		configMap.put(IID_INSTANT_EC_SIMPLEX_CONSUMPTION_LIST,  "command_instant_ec_simplex_consumption_list");
		configMap.put(IID_DUPLEX_MEASURED_CHANNELS_NUMBER,  "command_duplex_measured_channels_number");
		configMap.put(IID_CUM_EE_DUPLEX_CHANNELS_RANGE,  "command_cum_ee_duplex_channels_range");
		configMap.put(IID_CUM_EE_DUPLEX_CONSUMPTION_LIST,  "command_cum_ee_duplex_consumption_list");
		configMap.put(IID_INSTANT_EC_DUPLEX_CHANNELS_RANGE,  "command_instant_ec_duplex_channels_range");
		configMap.put(IID_INSTANT_EC_DUPLEX_CONSUMPTION_LIST,  "command_instant_ec_duplex_consumption_list");
		configMap.put(IID_INSTANT_EE_DUPLEX_CHANNELS_RANGE,  "command_instant_ee_duplex_channels_range");
		configMap.put(IID_INSTANT_EE_DUPLEX_CONSUMPTION_LIST,  "command_instant_ee_duplex_consumption_list");
		// Channel names follow the same numbering as the key fields and as the channel cases in
		// genSupportList; a rename here must be repeated in the switch, because the two tables are
		// written out separately.
		configMap.put(IID_MEASUREMENT_CHANNEL_1,  "measurement_channel_1");
		configMap.put(IID_MEASUREMENT_CHANNEL_2,  "measurement_channel_2");
		configMap.put(IID_MEASUREMENT_CHANNEL_3,  "measurement_channel_3");
		configMap.put(IID_MEASUREMENT_CHANNEL_4,  "measurement_channel_4");
		configMap.put(IID_MEASUREMENT_CHANNEL_5,  "measurement_channel_5");
		configMap.put(IID_MEASUREMENT_CHANNEL_6,  "measurement_channel_6");
		configMap.put(IID_MEASUREMENT_CHANNEL_7,  "measurement_channel_7");
		configMap.put(IID_MEASUREMENT_CHANNEL_8,  "measurement_channel_8");
		configMap.put(IID_MEASUREMENT_CHANNEL_9,  "measurement_channel_9");
		configMap.put(IID_MEASUREMENT_CHANNEL_10,  "measurement_channel_10");
		configMap.put(IID_MEASUREMENT_CHANNEL_11,  "measurement_channel_11");
		configMap.put(IID_MEASUREMENT_CHANNEL_12,  "measurement_channel_12");
		configMap.put(IID_MEASUREMENT_CHANNEL_13,  "measurement_channel_13");
		configMap.put(IID_MEASUREMENT_CHANNEL_14,  "measurement_channel_14");
		configMap.put(IID_MEASUREMENT_CHANNEL_15,  "measurement_channel_15");
		configMap.put(IID_MEASUREMENT_CHANNEL_16,  "measurement_channel_16");
		configMap.put(IID_MEASUREMENT_CHANNEL_17,  "measurement_channel_17");
		configMap.put(IID_MEASUREMENT_CHANNEL_18,  "measurement_channel_18");
		configMap.put(IID_MEASUREMENT_CHANNEL_19,  "measurement_channel_19");
		configMap.put(IID_MEASUREMENT_CHANNEL_20,  "measurement_channel_20");
		configMap.put(IID_MEASUREMENT_CHANNEL_21,  "measurement_channel_21");
		configMap.put(IID_MEASUREMENT_CHANNEL_22,  "measurement_channel_22");
		configMap.put(IID_MEASUREMENT_CHANNEL_23,  "measurement_channel_23");
		configMap.put(IID_MEASUREMENT_CHANNEL_24,  "measurement_channel_24");
		configMap.put(IID_MEASUREMENT_CHANNEL_25,  "measurement_channel_25");
		configMap.put(IID_MEASUREMENT_CHANNEL_26,  "measurement_channel_26");
		configMap.put(IID_MEASUREMENT_CHANNEL_27,  "measurement_channel_27");
		configMap.put(IID_MEASUREMENT_CHANNEL_28,  "measurement_channel_28");
		configMap.put(IID_MEASUREMENT_CHANNEL_29,  "measurement_channel_29");
		configMap.put(IID_MEASUREMENT_CHANNEL_30,  "measurement_channel_30");
		configMap.put(IID_MEASUREMENT_CHANNEL_31,  "measurement_channel_31");
		configMap.put(IID_MEASUREMENT_CHANNEL_32,  "measurement_channel_32");
	}
	
	/**
	 * Translates characteristic codes into names in one pass. Each recognised code adds one name,
	 * unknown codes are skipped, and a repeated code adds its name again. Example: ["80", "D0",
	 * "ZZ", "80"] gives ["command_operation_status", "measurement_channel_1",
	 * "command_operation_status"]. An empty list gives an empty list. A null list throws
	 * NullPointerException from the loop, and a null element throws it from the switch on String.
	 */
	public static List<String> genSupportList(List<String> charList) {		
		
		// A new list is built on every call, so a caller may change its result without affecting
		// configMap or the result of any other call.
		List<String> supportCharList = new ArrayList<String>();
		// Output order follows the input order, not the order of the cases below.
		for (String shortUUID : charList) {
			// A switch on String compares with equals, so matching is exact and case-sensitive;
			// the codes that build IID_NAME have no case here.
			switch (shortUUID) {
			case CHAR_OPERATION_STATUS:
				supportCharList.add( "command_operation_status");
				break;
			case CHAR_CUMULATIVE_ELECTRIC_ENERGY_NORMAL:	
				supportCharList.add( "command_cumulative_electric_energy_normal");
				break;
			case CHAR_CUMULATIVE_ELECTRIC_ENERGY_REVERSE:	
				supportCharList.add( "command_cumulative_electric_energy_reverse");
				break;
			case CHAR_UNIT_OF_CUMULATIVE_ELECTRIC_ENERGY:	
				supportCharList.add( "command_unit_of_cumulative_electric_energy");
				break;									
			// The four-character history codes need their full string here; see the constants
			// above.
			case CHAR_CUMULATIVE_ELECTRIC_ENERGY_NORMAL_HISTORY:	
				supportCharList.add( "command_cumulative_electric_energy_normal_history");
				break;
			case CHAR_CUMULATIVE_ELECTRIC_ENERGY_REVERSE_HISTORY:	
				supportCharList.add( "command_cumulative_electric_energy_reverse_history");
				break;
			case CHAR_DAY_OF_CUMULATIVE_ELECTRIC_ENERGY_HISTORY:	
				supportCharList.add( "command_day_of_cumulative_electric_energy_history");
				break;
			case CHAR_INSTANT_ELECTRIC_ENERGY:	
				supportCharList.add( "command_instant_electric_energy");
				break;
			case CHAR_INSTANT_CURRENT_PHRASE:	
				supportCharList.add( "command_instant_current_phrase");
				break;
			case CHAR_INSTANT_VOLTAGE_PHRASE:	
				supportCharList.add( "command_instant_voltage_phrase");
				break;
			case CHAR_MASTER_RATED_CAPACITY:	
				supportCharList.add( "command_master_rated_capacity");
				break;
			case CHAR_SIMPLEX_MEASURED_CHANNELS_NUMBER:	
				supportCharList.add( "command_simplex_measured_channels_number");
				break;
			case CHAR_CUM_EE_SIMPLEX_CHANNELS_RANGE:	
				supportCharList.add( "command_cum_ee_simplex_channels_range");
				break;
			case CHAR_CUM_EE_SIMPLEX_CONSUMPTION_LIST:	
				supportCharList.add( "command_cum_ee_simplex_consumption_list");
				break;							
			case CHAR_INSTANT_EC_SIMPLEX_CHANNELS_RANGE:	
				supportCharList.add( "command_instant_ec_simplex_channels_range");
				break;
			case CHAR_INSTANT_EC_SIMPLEX_CURRENT_LIST:	
				supportCharList.add( "command_instant_ec_simplex_current_list");
				break;
			case CHAR_INSTANT_EE_SIMPLEX_CHANNELS_RANGE:	
				supportCharList.add( "command_instant_ee_simplex_channels_range");
				break;
			case CHAR_INSTANT_EC_SIMPLEX_CONSUMPTION_LIST:	
				supportCharList.add( "command_instant_ec_simplex_consumption_list");
				break;
			case CHAR_DUPLEX_MEASURED_CHANNELS_NUMBER:	
				supportCharList.add( "command_duplex_measured_channels_number");
				break;
			case CHAR_CUM_EE_DUPLEX_CHANNELS_RANGE:	
				supportCharList.add( "command_cum_ee_duplex_channels_range");
				break;
			case CHAR_CUM_EE_DUPLEX_CONSUMPTION_LIST:	
				supportCharList.add( "command_cum_ee_duplex_consumption_list");
				break;
			case CHAR_INSTANT_EC_DUPLEX_CHANNELS_RANGE:	
				supportCharList.add( "command_instant_ec_duplex_channels_range");
				break;
			case CHAR_INSTANT_EC_DUPLEX_CONSUMPTION_LIST:	
				supportCharList.add( "command_instant_ec_duplex_consumption_list");
				break;
			case CHAR_INSTANT_EE_DUPLEX_CHANNELS_RANGE:	
				supportCharList.add( "command_instant_ee_duplex_channels_range");
				break;
			case CHAR_INSTANT_EE_DUPLEX_CONSUMPTION_LIST:	
				supportCharList.add( "command_instant_ee_duplex_consumption_list");
				break;
			// Each channel case adds the name with the constant's own number, for example "D9",
			// which is CHAR_CHANNEL_10, adds "measurement_channel_10".
			case CHAR_CHANNEL_1:	
				supportCharList.add( "measurement_channel_1");
				break;
			case CHAR_CHANNEL_2:	
				supportCharList.add( "measurement_channel_2");
				break;
			case CHAR_CHANNEL_3:	
				supportCharList.add( "measurement_channel_3");
				break;
			case CHAR_CHANNEL_4:	
				supportCharList.add( "measurement_channel_4");
				break;
			case CHAR_CHANNEL_5:	
				supportCharList.add( "measurement_channel_5");
				break;
			case CHAR_CHANNEL_6:	
				supportCharList.add( "measurement_channel_6");
				break;
			case CHAR_CHANNEL_7:	
				supportCharList.add( "measurement_channel_7");
				break;
			case CHAR_CHANNEL_8:	
				supportCharList.add( "measurement_channel_8");
				break;
			case CHAR_CHANNEL_9:	
				supportCharList.add( "measurement_channel_9");
				break;
			case CHAR_CHANNEL_10:	
				supportCharList.add( "measurement_channel_10");
				break;
			case CHAR_CHANNEL_11:	
				supportCharList.add( "measurement_channel_11");
				break;
			case CHAR_CHANNEL_12:	
				supportCharList.add( "measurement_channel_12");
				break;
			case CHAR_CHANNEL_13:	
				supportCharList.add( "measurement_channel_13");
				break;
			case CHAR_CHANNEL_14:	
				supportCharList.add( "measurement_channel_14");
				break;
			case CHAR_CHANNEL_15:	
				supportCharList.add( "measurement_channel_15");
				break;
			case CHAR_CHANNEL_16:	
				supportCharList.add( "measurement_channel_16");
				break;
			// From channel 17 on, the codes start with E rather than D; "E0" adds
			// "measurement_channel_17".
			case CHAR_CHANNEL_17:	
				supportCharList.add( "measurement_channel_17");
				break;
			case CHAR_CHANNEL_18:	
				supportCharList.add( "measurement_channel_18");
				break;
			case CHAR_CHANNEL_19:	
				supportCharList.add( "measurement_channel_19");
				break;
			case CHAR_CHANNEL_20:	
				supportCharList.add( "measurement_channel_20");
				break;
			case CHAR_CHANNEL_21:	
				supportCharList.add( "measurement_channel_21");
				break;
			case CHAR_CHANNEL_22:	
				supportCharList.add( "measurement_channel_22");
				break;
			case CHAR_CHANNEL_23:	
				supportCharList.add( "measurement_channel_23");
				break;
			case CHAR_CHANNEL_24:	
				supportCharList.add( "measurement_channel_24");
				break;
			case CHAR_CHANNEL_25:	
				supportCharList.add( "measurement_channel_25");
				break;
			case CHAR_CHANNEL_26:	
				supportCharList.add( "measurement_channel_26");
				break;
			case CHAR_CHANNEL_27:	
				supportCharList.add( "measurement_channel_27");
				break;
			case CHAR_CHANNEL_28:	
				supportCharList.add( "measurement_channel_28");
				break;
			case CHAR_CHANNEL_29:	
				supportCharList.add( "measurement_channel_29");
				break;
			case CHAR_CHANNEL_30:	
				supportCharList.add( "measurement_channel_30");
				break;	
			case CHAR_CHANNEL_31:	
				supportCharList.add( "measurement_channel_31");
				break;
			case CHAR_CHANNEL_32:	
				supportCharList.add( "measurement_channel_32");
				break;																																																						
			// Codes with no case, such as "AA" or any code not defined above, fall through to here
			// and add nothing, so the result can be shorter than the input.
			default:
				break;
			}
		}
		// The size of the result equals the number of recognised entries in charList, repeats
		// included; for ["ZZ"] it is 0.
		return supportCharList;
	}
	
	/**
	 * Returns the one static instance rather than a copy, so a put or remove by any caller changes
	 * what every later lookup sees, across all callers.
	 */
	public static LongSparseArray<String> getConfigMap() {
		return configMap;
	}

}
