package org.solmerio.engine.index.system_info;

import java.util.ArrayList;
import java.util.List;

import oshi.software.os.OperatingSystem;

/**
 * Class that collects information about the operating system via the Oshi
 * library and saves it as fragment in the {@link SystemInfoIndex}.
 */
public class OperatingSystemInfoFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1;

	/** Display name for the OS manufacturer */
	private final String vendor;

	/** The operating system family name */
	private final String name;

	/** The OS version number */
	private final String version;

	/** Collects operating system info */
	public OperatingSystemInfoFragment(OperatingSystem os) {
		// Operating system data is constant, so Long.MAX_VALUE keeps this fragment from ever
		// counting as outdated.
		super(Long.MAX_VALUE);
		vendor = os.getManufacturer();
		name = os.getFamily();
		// The version comes from the version info object, not from the family name.
		version = os.getVersionInfo().getVersion();
	}

	@Override
	public String getFragmentCaption() {
		return "Operating System";
	}

	@Override
	public int getFragmentOrder() {
		// Order 3 places this fragment after System Health (0) and Java VM (1).
		return 3;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>();
		result.add(new SystemInfoEntry("Vendor", vendor));
		result.add(new SystemInfoEntry("Name", name));
		result.add(new SystemInfoEntry("Version", version));
		return result;
	}

	/** Returns a description of the operating system */
	public String getDescription() {
		return vendor + " " + name + " " + version;
	}
}
