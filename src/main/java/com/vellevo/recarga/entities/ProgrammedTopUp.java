/*
 * Records a scheduled recurring top-up: the day, period, target, phone number, price, status and
 * server-formatted details. Identity rests on the id alone, through both equals and hashCode. The
 * nested enums map numeric status codes, one-letter period codes and resource-based labels.
 * Through @SerializedName, Gson reads and writes periods as "m" and "w".
 */
package com.vellevo.recarga.entities;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.annotations.SerializedName;

public class ProgrammedTopUp{
	
	private Long id;
	private String regDate;
	private String modDate;
	private Integer topupDay;
	private Long userId;
	private Long uccId;
	private Long priceId;
	private String cellNumber;
	/**
	 * Held as a raw Integer; Status.fromInt converts it to the enum.
	 */
	private Integer status;
	private String formattedCellNumber;
	private String operator;
	private String price;
	private String details;
	private Target target;
	private Period period;
	private String message;

	/**
	 * Gson uses a no-arg constructor when one exists, so fields missing from the JSON keep these
	 * defaults: a cell phone target and a monthly period.
	 */
	public ProgrammedTopUp(){
		this.target = Target.cell_phone;
		this.period = Period.monthly;
	}
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getRegDate() {
		return regDate;
	}

	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}

	public String getModDate() {
		return modDate;
	}

	public void setModDate(String modDate) {
		this.modDate = modDate;
	}

	public Integer getTopupDay() {
		return topupDay;
	}

	public void setTopupDay(Integer topupDay) {
		this.topupDay = topupDay;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getUccId() {
		return uccId;
	}

	public void setUccId(Long uccId) {
		this.uccId = uccId;
	}

	public Long getPriceId() {
		return priceId;
	}

	public void setPriceId(Long priceId) {
		this.priceId = priceId;
	}

	public String getCellNumber() {
		return cellNumber;
	}

	public void setCellNumber(String cellNumber) {
		this.cellNumber = cellNumber;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getFormattedCellNumber() {
		return formattedCellNumber;
	}

	public void setFormattedCellNumber(String formattedCellNumber) {
		this.formattedCellNumber = formattedCellNumber;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public Target getTarget() {
		return target;
	}

	public void setTarget(Target target) {
		this.target = target;
	}

	public Period getPeriod() {
		return period;
	}

	public void setPeriod(Period period) {
		this.period = period;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	@Override
	public String toString() {
		return "ProgrammedTopUp [id=" + id + ", topupDay=" + topupDay
				+ ", period=" + period + ", userId=" + userId + ", uccId="
				+ uccId + ", priceId=" + priceId + ", cellNumber="
				+ cellNumber + ", status=" + status + ", target="+target+"]";
	}

	/**
	 * A record with an id hashes by that id, matching equals. A record without one falls back to
	 * identity hashing.
	 */
	@Override
	public int hashCode() {
		if(id != null){
			return id.hashCode();
		}else{
			return super.hashCode();
		}
	}

	/**
	 * Two records are equal when they are of the same class and their ids are equal. Two records
	 * whose ids are both null also count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProgrammedTopUp other = (ProgrammedTopUp) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	/**
	 * A null target counts as not a wallet instead of throwing.
	 */
	public boolean isTargetWallet() {
		return getTarget() != null && getTarget().equals(Target.wallet);
	}

	public enum Status {
		ENABLED(0),
		DISABLED(-1),
		DELETED(-2);

		int value;

		Status(int value) {
			this.value = value;
		};

		public final int getInt() {
			return value;
		}

		/**
		 * Known codes map to their constants. An unknown negative code throws
		 * IllegalArgumentException, while any other unknown code becomes ENABLED. For example,
		 * fromInt(5) returns ENABLED and fromInt(-3) throws.
		 */
		public static Status fromInt(int value) {
			for (Status status : values()) {
				if (status.getInt() == value) {
					return status;
				}
			}
			if (value < 0) {
				throw new IllegalArgumentException("Invalid status: " + value);
			}
			return ENABLED;
		}
	}

	public enum Period {
		@SerializedName("m")
		monthly("m"),
		@SerializedName("w")
		weekly("w");

		private final String value;

		private Period(String value) {
			this.value = value;
		}

		public final String getValue() {
			return value;
		}

		/**
		 * Returns null for a null or unrecognized code instead of throwing.
		 */
		public static Period fromValue(String value) {
			for (Period status : values()) {
				if (value != null && value.equals(status.getValue())) {
					return status;
				}
			}
			return null;
		}

		/**
		 * The labels follow declaration order, so labels[i] belongs to values()[i]: monthly first,
		 * weekly second.
		 */
		public static String[] labels(Context context) {
			String[] labels = new String[values().length];
			for (int i = 0; i < values().length; i++) {
				labels[i] = values()[i].getLabel(context);
			}
			return labels;
		}

		public final String getLabel(Context context) {
			Resources resources = context.getResources();
			// Looks up a string resource named exactly like the constant, such as "monthly".
			// getIdentifier returns 0 when no such resource exists, and the constant name is then
			// shown instead.
			int resId = resources.getIdentifier(this.name(), "string", context.getPackageName());
			if (resId != 0) {
				return resources.getString(resId);
			}
			return this.name();
		}
	}

	public enum Target {
		cell_phone,
		wallet, 
		
	}

}
