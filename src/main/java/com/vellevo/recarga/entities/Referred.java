/*
 * Extends Contact with one referral's progress: lists of completed and available actions, a
 * formatted phone and a numeric amount. It also keeps a separately stored formatted amount and the
 * last action date as text. The class only stores these values; it formats and computes nothing.
 */
package com.vellevo.recarga.entities;

import java.util.ArrayList;
import java.util.List;

public class Referred extends Contact {

	/**
	 * Both lists start empty rather than null, but the setters accept any list, including null.
	 */
	private List<ReferredAction> completedActions = new ArrayList<>();
	private List<ReferredAction> availableActions = new ArrayList<>();
	private String formattedPhone;
	/**
	 * The numeric amount and formattedAmount are set independently, so the class does not keep
	 * them in step.
	 */
	private double amount;
	private String formattedAmount;
	private String lastActionDate;

	public List<ReferredAction> getCompletedActions() {
		return completedActions;
	}

	public void setCompletedActions(List<ReferredAction> completedActions) {
		this.completedActions = completedActions;
	}

	public List<ReferredAction> getAvailableActions() {
		return availableActions;
	}

	public void setAvailableActions(List<ReferredAction> availableActions) {
		this.availableActions = availableActions;
	}

	public String getFormattedPhone() {
		return formattedPhone;
	}

	public void setFormattedPhone(String formattedPhone) {
		this.formattedPhone = formattedPhone;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getFormattedAmount() {
		return formattedAmount;
	}

	public void setFormattedAmount(String formattedAmount) {
		this.formattedAmount = formattedAmount;
	}

	public String getLastActionDate() {
		return lastActionDate;
	}

	public void setLastActionDate(String lastActionDate) {
		this.lastActionDate = lastActionDate;
	}


}
