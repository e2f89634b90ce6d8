package org.solmerio.engine.abap;

import java.util.EnumSet;

/**
 * The types of ABAP repository objects, named by their object type key. In
 * uniform paths, an object lies in a folder named after its type, e.g.
 * {@code <package>/CLAS/ZCL_FOO/...} or {@code <package>/TABL/ZTABLE.abap_ddic}.
 */
public enum EAbapObjectType {

	/** Class. */
	CLAS,

	/** Interface. */
	INTF,

	/** Program (report or include). */
	PROG,

	/** Function group. */
	FUGR,

	/** DDIC domain. */
	DOMA,

	/** DDIC data element. */
	DTEL,

	/** DDIC transparent table. */
	TABL,

	/** DDIC structure. */
	STRU,

	/** DDIC table type. */
	TTYP,

	/** DDIC view. */
	VIEW;

	/** The types of DDIC objects that hold database entries: tables and views. */
	public static final EnumSet<EAbapObjectType> ALL_DATABASE_ENTITY_TYPES = EnumSet.of(TABL, VIEW);

	/** The types of DDIC objects that may be used as the type of data. */
	public static final EnumSet<EAbapObjectType> ALL_DDIC_DATA_TYPES = EnumSet.of(DTEL, TABL, STRU, TTYP, VIEW);
}
