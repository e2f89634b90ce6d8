package com.melnevo.service.resource;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.abap.adt.AdtResourceUrl;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Determines the ADT resource URLs of ABAP elements, with which an IDE opens them on their SAP system. */
/* package */ class AdtUrlAnnotator {

	/**
	 * Returns the ADT URL of the ABAP object the element belongs to on the SAP system with the given ID.
	 *
	 * @throws SolmeRioException
	 *             if the element's path names no ABAP object
	 */
	/* package */ static AdtResourceUrl getAdtResourceUrl(TokenElementInfo element, String sapSystemId)
			throws SolmeRioException {
		UniqueAbapElementName name = new ParsedAbapElementPath(element.getUniformPath(), false).getElementName();
		EAbapObjectType type = name.getObjectType();
		String objectName = name.getUniqueName().substring(type.name().length() + 1);
		String encodedName = URLEncoder.encode(objectName.toLowerCase(Locale.ROOT), StandardCharsets.UTF_8);
		return new AdtResourceUrl(sapSystemId, getResourceFolder(type) + encodedName);
	}

	/** Returns the ADT folder of the objects of the given type. */
	private static String getResourceFolder(EAbapObjectType type) {
		return switch (type) {
		case CLAS -> "/sap/bc/adt/oo/classes/";
		case INTF -> "/sap/bc/adt/oo/interfaces/";
		case PROG -> "/sap/bc/adt/programs/programs/";
		case FUGR -> "/sap/bc/adt/functions/groups/";
		case DOMA -> "/sap/bc/adt/ddic/domains/";
		case DTEL -> "/sap/bc/adt/ddic/dataelements/";
		case TABL -> "/sap/bc/adt/ddic/tables/";
		case STRU -> "/sap/bc/adt/ddic/structures/";
		case TTYP -> "/sap/bc/adt/ddic/tabletypes/";
		case VIEW -> "/sap/bc/adt/ddic/views/";
		};
	}
}
