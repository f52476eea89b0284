/*
 * Runs one enrolment or verification through the BioAPI framework. It initialises the framework,
 * lists the BSP modules, and loads and attaches the first one. It then either enrols the finger
 * and writes the serialized template to FILE, or rebuilds a BIR from FILE and verifies against it.
 * After every step, check reads the errorCode kept on the shared win32 instance. The static calls
 * return their code instead, so main copies it into errorCode first.
 */
import java.nio.file.Files;
import java.nio.file.Paths;

import com.gs.bioapi.*;

/**
 * Enrols the finger on the sensor into a template file, or verifies it against one:
 *   java -Djava.library.path=target/stubs -cp target/classes example/Example.java enroll FILE PAYLOAD
 *   java -Djava.library.path=target/stubs -cp target/classes example/Example.java verify FILE
 */
public class Example {
	static win32 bio = new win32();

	public static void main(String[] args) throws Exception {
		// Checked before any call, since constructing win32 can already leave an error code, as it
		// does when the native library is not found.
		check("Loading the native library");
		VERSION version = bio.BioAPI_Init();
		check("BioAPI_Init");
		System.out.println("BioAPI framework " + version.Major + "." + version.Minor);

		BSP_SCHEMA[] bsps = bio.BioAPI_EnumModules();
		check("BioAPI_EnumModules");
		for (BSP_SCHEMA bsp : bsps)
			System.out.println("BSP: " + bsp.BSPName + " by " + bsp.Vendor);
		// Only the first listed BSP is used; an empty list fails here with an exception rather
		// than through check.
		byte[] uuid = bsps[0].ModuleId;
		bio.errorCode = win32.BioAPI_ModuleLoad(uuid);
		check("BioAPI_ModuleLoad");
		int module = bio.BioAPI_ModuleAttach(uuid, new VERSION());
		check("BioAPI_ModuleAttach");

		if (args[0].equals("enroll")) {
			int handle = bio.BioAPI_Enroll(module, type.BioAPI_PURPOSE_ENROLL_FOR_VERIFICATION_ONLY, null,
					args[2].getBytes(), -1);
			check("BioAPI_Enroll");
			BIR template = bio.BioAPI_GetBIRFromHandle(module, handle);
			check("BioAPI_GetBIRFromHandle");
			Files.write(Paths.get(args[1]), template.toBytes());
			System.out.println("Template written to " + args[1]);
		}
		else {
			INPUT_BIR stored = new INPUT_BIR();
			stored.Form = type.BioAPI_FULLBIR_INPUT;
			stored.BIR = new BIR();
			stored.BIR.fromBytes(Files.readAllBytes(Paths.get(args[1])));
			// The buffer starts zeroed, and trim drops trailing zero bytes because they count as
			// characters at or below a space.
			byte[] payload = new byte[256];
			boolean match = bio.BioAPI_Verify(module, stored, payload, -1);
			check("BioAPI_Verify");
			System.out.println(match ? "Match, payload: " + new String(payload).trim() : "No match");
		}

		bio.errorCode = win32.BioAPI_ModuleDetach(module);
		check("BioAPI_ModuleDetach");
		bio.errorCode = win32.BioAPI_ModuleUnload(uuid);
		check("BioAPI_ModuleUnload");
		bio.errorCode = win32.BioAPI_Terminate();
		check("BioAPI_Terminate");
	}

	static void check(String call) {
		if (bio.errorCode != errors.BioAPI_OK) {
			System.out.println(call + " failed: errorCode 0x" + Integer.toHexString(bio.errorCode));
			System.exit(1);
		}
	}
}
