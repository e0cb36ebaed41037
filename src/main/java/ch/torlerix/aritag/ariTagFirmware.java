/*
 * Decides by model name and revision string whether a tag's firmware is older than the bundled
 * release and whether it falls in the range that needs an update workaround. Revisions are
 * compared as numbers built by fw_as_number.
 */
package ch.torlerix.aritag;

public class ariTagFirmware {
	private final static String FIRMWARE_MODEL = "ARITAG ";
	
	// Define latest firmware release
	private static final String FW_VERSION = "V_1.0.4.2";

	private static final String FW_UPDATE_NEEDS_WORKAROUND = "V_1.0.2.9";

	static String getVersion(){
		return FW_VERSION;
	}
	
	// Transform firmware version to number for easier comparison
	static long fw_as_number(String revision){
		String[] version;
		
		version = revision.substring(2).split("\\.");
		
		return   ((((Long.parseLong(version[0]) * 1000) + Long.parseLong(version[1])) * 1000) + Long.parseLong(version[2])) * 1000 + Long.parseLong(version[3]);
		
	}
	
	static boolean needUpdate(String model, String revision){
		return (model.toUpperCase().startsWith(FIRMWARE_MODEL) && ((fw_as_number(revision)/1000) < (fw_as_number(FW_VERSION)/1000)));
	}

	static boolean fw_update_needs_workaround(String model, String revision){
		return (model.toUpperCase().startsWith(FIRMWARE_MODEL) && (fw_as_number(revision) <= fw_as_number(FW_UPDATE_NEEDS_WORKAROUND)));
	}


}
