/*
 * Collects device and SIM telephony details for reporting. Each setter does two things with one
 * field name as the key. It first passes that key and the value to the set method inherited from
 * JsonModel, then stores the value in its own field. Assigning a field directly bypasses that
 * inherited copy, so the two can drift apart. getDeviceIds turns the three optional device ids
 * into a JSON array string.
 */
package com.vellevo.recarga.entities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelephonyInfo extends JsonModel {

	private static final long serialVersionUID = 8231155780267384941L;
	
	private String deviceId;
	private String deviceSoftwareVersion;
	private String line1Number;
	private String line2Number;
	private String networkCountryIso;
	private String networkOperatorName;
	private Integer networkType;
	private Integer phoneType;
	private String sim1CountryIso;
	private String sim2CountryIso;
	private String sim1OperatorName;
	private String sim2OperatorName;
	private String phoneDeviceId;
	private String androidDeviceId;
	private String uuidDeviceId;

	public TelephonyInfo() {
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.set("deviceId", deviceId);
		this.deviceId = deviceId;
	}

	public String getDeviceSoftwareVersion() {
		return deviceSoftwareVersion;
	}

	public void setDeviceSoftwareVersion(String deviceSoftwareVersion) {
		this.set("deviceSoftwareVersion", deviceSoftwareVersion);
		this.deviceSoftwareVersion = deviceSoftwareVersion;
	}

	public String getLine1Number() {
		return line1Number;
	}

	public void setLine1Number(String line1Number) {
		this.set("line1Number", line1Number);
		this.line1Number = line1Number;
	}

	public String getLine2Number() {
		return line2Number;
	}
	
	public void setLine2Number(String line2Number){
		this.set("line2Number", line2Number);
		this.line2Number = line2Number;
	}

	public String getNetworkCountryIso() {
		return networkCountryIso;
	}

	public void setNetworkCountryIso(String networkCountryIso) {
		this.set("networkCountryIso", networkCountryIso);
		this.networkCountryIso = networkCountryIso;
	}

	public String getNetworkOperatorName() {
		return networkOperatorName;
	}

	public void setNetworkOperatorName(String networkOperatorName) {
		this.set("networkOperatorName", networkOperatorName);
		this.networkOperatorName = networkOperatorName;
	}

	public Integer getNetworkType() {
		return networkType;
	}

	public void setNetworkType(Integer networkType) {
		this.set("networkType", networkType);
		this.networkType = networkType;
	}

	public Integer getPhoneType() {
		return phoneType;
	}

	public void setPhoneType(Integer phoneType) {
		this.set("phoneType", phoneType);
		this.phoneType = phoneType;
	}

	public String getSim1CountryIso() {
		return sim1CountryIso;
	}

	public void setSim1CountryIso(String simCountryIso) {
		this.set("sim1CountryIso", simCountryIso);
		this.sim1CountryIso = simCountryIso;
	}

	public String getSim2CountryIso() {
		return sim2CountryIso;
	}

	public void setSim2CountryIso(String simCountryIso2) {
		// The field is assigned without "this." but to the same effect as the other setters.
		this.set("sim2CountryIso", simCountryIso2);
		sim2CountryIso = simCountryIso2;
	}

	public String getSim1OperatorName() {
		return sim1OperatorName;
	}

	public void setSim1OperatorName(String simOperatorName) {
		this.set("sim1OperatorName", simOperatorName);
		this.sim1OperatorName = simOperatorName;
	}

	public String getSim2OperatorName() {
		return sim2OperatorName;
	}

	public void setSim2OperatorName(String simOperatorName2) {
		this.set("sim2OperatorName", simOperatorName2);
		sim2OperatorName = simOperatorName2;
	}

	public String getPhoneDeviceId() {
		return phoneDeviceId;
	}

	public void setPhoneDeviceId(String phoneDeviceId) {
		this.set("phoneDeviceId", phoneDeviceId);
		this.phoneDeviceId = phoneDeviceId;
	}

	public String getAndroidDeviceId() {
		return androidDeviceId;
	}

	public void setAndroidDeviceId(String androidDeviceId) {
		this.set("androidDeviceId", androidDeviceId);
		this.androidDeviceId = androidDeviceId;
	}

	public String getUuidDeviceId() {
		return uuidDeviceId;
	}

	public void setUuidDeviceId(String uuidDeviceId) {
		this.set("uuidDeviceId", uuidDeviceId);
		this.uuidDeviceId = uuidDeviceId;
	}

	/**
	 * @return A JSONArray notation of the device ids (if any)
	 */
	public String getDeviceIds(){
		// Stays null only when a JSONException is caught; otherwise it holds the array text.
		String userIds = null;
		try{
			// Adds up to three entries in a fixed order: phone id, Android id, then UUID. Each is
			// added only when non-null. With none set the result is "[]". If only the Android id
			// "a1" is set, the array holds one object with type "androidId" and id "a1".
			JSONArray array = new JSONArray();
			if (this.phoneDeviceId != null){
				JSONObject object = new JSONObject();
				object.put("type", "phoneId");
				object.put("id", this.phoneDeviceId );
				array.put(object);
			}
			if (this.androidDeviceId != null){
				JSONObject object = new JSONObject();
				object.put("type", "androidId");
				object.put("id", this.androidDeviceId );
				array.put(object);
			}
			if (this.uuidDeviceId != null){
				JSONObject object = new JSONObject();
				object.put("type", "uuid");
				object.put("id", this.uuidDeviceId );
				array.put(object);
			}
			userIds = array.toString();
		} catch (JSONException e) {
			userIds = null;
		}
		return userIds;
	}

	

}
