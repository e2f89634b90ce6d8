package com.melnevo.index.audit.analysis.copyrightlicense;

import java.awt.Color;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The license types recognized in the copyright comments of files, with their color in the license treemap. */
@ExportToTypeScript
public enum ELicenseType {

	/** GNU General Public License. */
	GPL(new Color(0xD32F2F)),

	/** GNU Affero General Public License. */
	AGPL(new Color(0x8E24AA)),

	/** GNU Lesser General Public License. */
	LGPL(new Color(0xF57C00)),

	/** Mozilla Public License. */
	MPL(new Color(0xFBC02D)),

	/** Eclipse Public License. */
	EPL(new Color(0xAFB42B)),

	/** Apache License. */
	APACHE(new Color(0x388E3C)),

	/** MIT License. */
	MIT(new Color(0x0097A7)),

	/** BSD License. */
	BSD(new Color(0x1976D2)),

	/** No known license. */
	UNDEFINED(Color.WHITE);

	/** The color in the treemap. */
	private final Color color;

	ELicenseType(Color color) {
		this.color = color;
	}

	/** Returns the color in the treemap. */
	public Color getColor() {
		return color;
	}
}
