/*
 * Describes a supplement by int icon, title, subtitle and Valuable value.
 */
package com.daltetra.trmedit.data.model;

public interface Supplement {
	public int getSupplementIcon();

	public String getSupplementTitle();

	public String getSupplementSubtitle();

	public Valuable getSupplementValue();

}
