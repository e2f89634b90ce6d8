package org.solmerio.engine.index.system_info;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.abap.jco.JcoReflectionUtils;
import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * System information about JRE / JVM etc.
 */
public class JavaSystemInfoFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1;

	/** String indicating a password in a VM argument string */
	private static final String PASSWORD_VM_ARGUMENT_INDICATOR = "Password=";

	/** The JVM vendor, name and version */
	private final String description;

	/** The JVM version number */
	private final String version;

	/** The JVM installation location */
	private final String javaHome;

	/** The current working directory of the JVM */
	private final String workingDirectory;

	/** The JVM arguments with sensitive data redacted */
	private final String vmArguments;

	/** The user under which the JVM runs */
	private final String userName;

	/** The default character set */
	private final String defaultCharset;

	/** The maximum memory in MB */
	private final long maxMemory;

	/** The used memory at creation time in MB */
	private final long usedMemory;

	/** The total memory at creation time in MB */
	private final long totalMemory;

	/** The used memory percentage */
	private final double usedMemoryPercent;

	/** The SAP JCO version that is installed on the system **/
	private final String sapJcoVersion;

	/** Creates system info fragment */
	public JavaSystemInfoFragment() {
		// Long.MAX_VALUE marks this fragment as not updated daily, so isUpToDate always returns
		// true for it.
		super(Long.MAX_VALUE);
		RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
		description = mxBean.getVmVendor() + " " + mxBean.getVmName() + " " + mxBean.getVmVersion();
		version = System.getProperty("java.version");
		javaHome = System.getProperty("java.home");
		vmArguments = getSanitizedVmArguments();
		userName = System.getProperty("user.name");
		workingDirectory = System.getProperty("user.dir");
		defaultCharset = Charset.defaultCharset().name();

		Runtime runtime = Runtime.getRuntime();
		maxMemory = byteToMegabyte(runtime.maxMemory());
		// Used memory is the committed heap minus its free part, not the maximum.
		usedMemory = byteToMegabyte(runtime.totalMemory() - runtime.freeMemory());
		// This uses the already converted MB values. For example, 512 MB used of 2048 MB maximum
		// gives 25.0.
		usedMemoryPercent = 100.0 * usedMemory / maxMemory;
		totalMemory = byteToMegabyte(runtime.totalMemory());
		// If the JCo library is not loaded, a placeholder text is stored instead of a version.
		if (JcoReflectionUtils.isJCoLibraryLoaded()) {
			sapJcoVersion = JcoUtils.getJcoVersion();
		} else {
			sapJcoVersion = "not loaded";
		}
	}

	/** Collects VM arguments sanitized to omit sensitive data */
	private static String getSanitizedVmArguments() {
		// Each argument is sanitized separately and the results are joined with single spaces.
		return StringUtils
				.concat(CollectionUtils.map(ManagementFactory.getRuntimeMXBean().getInputArguments(),
						JavaSystemInfoFragment::sanitizeVmArgument), " ");
	}

	/** Replaces sensitive VM argument values by asterisks */
	private static String sanitizeVmArgument(String vmArgument) {
		int passwordIndex = vmArgument.indexOf(PASSWORD_VM_ARGUMENT_INDICATOR);
		if (passwordIndex != -1) {
			// Everything up to and including the first "Password=" is kept and the rest of that
			// argument is masked. For example, "-Dx.Password=abc" becomes "-Dx.Password=*****".
			return vmArgument.substring(0, passwordIndex + PASSWORD_VM_ARGUMENT_INDICATOR.length()) + "*****";
		} else {
			return vmArgument;
		}
	}

	/** Returns the maximum memory in MB */
	public long getMaxMemory() {
		return maxMemory;
	}

	/** Returns the used memory in MB */
	public long getUsedMemory() {
		return usedMemory;
	}

	/** Returns the total memory in MB */
	public long getTotalMemory() {
		return totalMemory;
	}

	/** Converts a byte count to mebibytes */
	private static long byteToMegabyte(long bytes) {
		// The fields hold mebibytes, where 1 MiB is 1,048,576 bytes.
		return ByteUnit.BYTES.toMebiBytes(bytes);
	}

	/** Returns Java VM info as text, including vendor, version etc. */
	public String toJavaInfo() {
		StringBuilder builder = new StringBuilder();
		builder.append("JVM Version: ").append(version);
		builder.append("\nJVM name: ").append(description);
		builder.append("\nInstallation directory: ").append(javaHome).append("\n");
		return builder.toString();
	}

	@Override
	public String getFragmentCaption() {
		return "Java VM";
	}

	@Override
	public int getFragmentOrder() {
		// This order places the fragment after System Health (0) and before Operating System (3).
		return 1;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>();
		result.add(new SystemInfoEntry("JVM version", version));
		result.add(new SystemInfoEntry("JVM name", description));
		result.add(new SystemInfoEntry("Installation directory", javaHome));
		result.add(new SystemInfoEntry("JVM arguments", vmArguments));
		result.add(new SystemInfoEntry("User name", userName));
		result.add(new SystemInfoEntry("JVM working directory", workingDirectory));
		result.add(new SystemInfoEntry("SAP JCo version", sapJcoVersion));
		result.add(new SystemInfoEntry("Default charset", defaultCharset));
		// The MEBIBYTES unit is passed because maxMemory is already stored in MB.
		result.add(new SystemInfoEntry("Maximum memory", SystemLoadFragment.convertToGB(maxMemory, ByteUnit.MEBIBYTES)));
		// The numeric percentage is passed alongside the formatted text.
		result.add(new SystemInfoEntry("Used memory",
				SystemLoadFragment.convertToGB(usedMemory, ByteUnit.MEBIBYTES) + " ("
						+ SystemInfoEntry.FORMAT.format(usedMemoryPercent) + " %)",
				usedMemoryPercent));
		return result;
	}

	/** Returns JVM vendor name, name and version */
	public String getJvmNameAndVersion() {
		return description + " " + version;
	}

}
