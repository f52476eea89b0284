/*
 * Exercises win32 end to end: framework start and stop, module listing, load, attach, detach and
 * unload, enrolment and verification with payloads, capture failure and database input. Each test
 * gets its own win32, and terminate calls BioAPI_Terminate after each test so framework state does
 * not carry over. attach performs the setup order the later calls need, then writes FINGER as the
 * sensor reading. Tests change what the sensor reads by rewriting or deleting that file.
 * libraryNotLoaded uses a second JVM because this one has already loaded the library.
 */
package com.gs.bioapi;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

/** Runs win32 against the stand-in stubs/GS_BioAPI_JNI.c; its sensor reads the file BIOAPI_SAMPLE names. */
public class Win32Test {
	private static final byte[] FINGER = "ridges of the left thumb".getBytes();
	/**
	 * Differs from FINGER so verification can be made to miss.
	 */
	private static final byte[] OTHER_FINGER = "ridges of the left index".getBytes();
	private static final byte[] PAYLOAD = "secret".getBytes();

	private final win32 bio = new win32();
	/**
	 * If BIOAPI_SAMPLE is unset, Paths.get gets null and every test fails while constructing the
	 * class.
	 */
	private final Path sensor = Paths.get(System.getenv("BIOAPI_SAMPLE"));

	/** Run in a JVM of its own by libraryNotLoaded: prints what a new win32 says. */
	public static void main(String[] args) {
		// Prints the code left by the constructor alone, which the parent test reads from this
		// process's output.
		System.out.println("errorCode=" + new win32().errorCode);
	}

	@Test
	public void libraryNotLoaded() throws Exception {
		// Code sources of win32, this test and JUnit, so the child JVM can load the test class and
		// what it refers to.
		String classPath = String.join(File.pathSeparator, where(win32.class), where(Win32Test.class), where(Test.class));
		// The library path points at a folder that does not exist; stderr is merged so any failure
		// text shows up in the assertion message.
		Process java = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.library.path=" + new File("no-such-folder").getAbsolutePath(),
				"-cp", classPath, Win32Test.class.getName()).redirectErrorStream(true).start();
		String printed = new String(java.getInputStream().readAllBytes());
		// Exit status 0 shows that a missing library does not throw; the failure is carried only
		// by errorCode.
		assertEquals(0, java.waitFor());
		assertTrue(printed, printed.contains("errorCode=" + win32.DLL_NOT_LOADED));
	}

	private static String where(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	@After
	public void terminate() {
		// The returned code is ignored, since tests such as startAndStop have already terminated
		// and get NOT_INITIALIZED here.
		win32.BioAPI_Terminate();
	}

	/** Starts the framework, loads and attaches the BSP, and puts FINGER on the sensor. */
	private int attach() throws Exception {
		bio.BioAPI_Init();
		byte[] uuid = bio.BioAPI_EnumModules()[0].ModuleId;
		win32.BioAPI_ModuleLoad(uuid);
		int module = bio.BioAPI_ModuleAttach(uuid, new VERSION());
		assertEquals(errors.BioAPI_OK, bio.errorCode);
		Files.write(sensor, FINGER);
		return module;
	}

	@Test
	public void startAndStop() {
		VERSION version = bio.BioAPI_Init();
		assertEquals(errors.BioAPI_OK, bio.errorCode);
		assertEquals(1, version.Major);
		assertEquals(1, version.Minor);
		assertEquals(errors.BioAPI_OK, win32.BioAPI_Terminate());

		// Once terminated, enumeration yields null and the not-initialized code rather than an
		// empty list.
		assertNull(bio.BioAPI_EnumModules());
		assertEquals(errors.BioAPIERR_H_FRAMEWORK_NOT_INITIALIZED, bio.errorCode);
		assertEquals(errors.BioAPIERR_H_FRAMEWORK_NOT_INITIALIZED, win32.BioAPI_Terminate());
	}

	@Test
	public void bspListed() {
		bio.BioAPI_Init();
		BSP_SCHEMA[] bsps = bio.BioAPI_EnumModules();
		assertEquals(errors.BioAPI_OK, bio.errorCode);
		assertEquals(1, bsps.length);
		assertNotEquals(0, bsps[0].ModuleId[0]);
		assertFalse(bsps[0].BSPName.isEmpty());
		assertFalse(bsps[0].Vendor.isEmpty());
		assertEquals(1, bsps[0].BspSupportedFormats.length);
		assertTrue(bsps[0].Path, bsps[0].Path.endsWith("libGS_BioAPI_JNI.so"));
	}

	@Test
	public void loadAttachDetachUnload() {
		bio.BioAPI_Init();
		BSP_SCHEMA bsp = bio.BioAPI_EnumModules()[0];
		VERSION version = new VERSION();
		assertEquals(errors.BioAPIERR_H_FRAMEWORK_INVALID_UUID, win32.BioAPI_ModuleLoad(new byte[16]));
		// Attaching before any successful load yields INVALID_HANDLE with MODULE_NOT_LOADED.
		assertEquals(win32.INVALID_HANDLE, bio.BioAPI_ModuleAttach(bsp.ModuleId, version));
		assertEquals(errors.BioAPIERR_H_FRAMEWORK_MODULE_NOT_LOADED, bio.errorCode);

		assertEquals(errors.BioAPI_OK, win32.BioAPI_ModuleLoad(bsp.ModuleId));
		int module = bio.BioAPI_ModuleAttach(bsp.ModuleId, version);
		assertEquals(errors.BioAPI_OK, bio.errorCode);
		// Attach fills the caller's VERSION with the BSP's product version.
		assertEquals(bsp.ProductVersion.Major, version.Major);
		assertEquals(bsp.ProductVersion.Minor, version.Minor);
		// Each attach of the same module returns a new handle.
		assertNotEquals(module, bio.BioAPI_ModuleAttach(bsp.ModuleId, version));

		assertEquals(errors.BioAPI_OK, win32.BioAPI_ModuleDetach(module));
		// A detached handle is rejected by a second detach and, below, by Enroll.
		assertEquals(errors.BioAPIERR_H_FRAMEWORK_INVALID_MODULE_HANDLE, win32.BioAPI_ModuleDetach(module));
		bio.BioAPI_Enroll(module, type.BioAPI_PURPOSE_ENROLL, null, PAYLOAD, 0);
		assertEquals(errors.BioAPIERR_H_FRAMEWORK_INVALID_MODULE_HANDLE, bio.errorCode);
		assertEquals(errors.BioAPI_OK, win32.BioAPI_ModuleUnload(bsp.ModuleId));
		assertEquals(errors.BioAPIERR_H_FRAMEWORK_MODULE_NOT_LOADED, win32.BioAPI_ModuleUnload(bsp.ModuleId));
	}

	@Test
	public void enrollFetchStoreAndVerify() throws Exception {
		int module = attach();
		int handle = bio.BioAPI_Enroll(module, type.BioAPI_PURPOSE_ENROLL_FOR_VERIFICATION_ONLY, null, PAYLOAD, 0);
		assertEquals(errors.BioAPI_OK, bio.errorCode);
		BIR bir = bio.BioAPI_GetBIRFromHandle(module, handle);
		assertEquals(errors.BioAPI_OK, bio.errorCode);
		assertEquals(type.BioAPI_PURPOSE_ENROLL_FOR_VERIFICATION_ONLY, bir.Header.PurposeMask);
		assertNull(bir.Signature);
		// Fetching the BIR uses up its handle, so a second fetch reports INVALID_BIR.
		assertNull(bio.BioAPI_GetBIRFromHandle(module, handle));
		assertEquals(errors.BioAPIERR_BSP_INVALID_BIR, bio.errorCode);

		INPUT_BIR stored = new INPUT_BIR();
		stored.Form = type.BioAPI_FULLBIR_INPUT;
		stored.BIR = new BIR();
		// Passed through bytes so verification sees the same record a template file would hold.
		stored.BIR.fromBytes(bir.toBytes());
		byte[] payload = new byte[PAYLOAD.length];
		assertTrue(bio.BioAPI_Verify(module, stored, payload, 0));
		assertArrayEquals(PAYLOAD, payload);

		Files.write(sensor, OTHER_FINGER);
		payload = new byte[PAYLOAD.length];
		assertFalse(bio.BioAPI_Verify(module, stored, payload, 0));
		assertEquals(errors.BioAPI_OK, bio.errorCode);
		// A plain mismatch returns false with BioAPI_OK and writes nothing into the payload, which
		// stays all zero.
		assertArrayEquals(new byte[PAYLOAD.length], payload);

		stored.BIR.BiometricData = "not a template".getBytes();
		assertFalse(bio.BioAPI_Verify(module, stored, payload, 0));
		// Corrupt template data is told apart from a mismatch by INVALID_BIR.
		assertEquals(errors.BioAPIERR_BSP_INVALID_BIR, bio.errorCode);
	}

	@Test
	public void verifyByHandle() throws Exception {
		int module = attach();
		INPUT_BIR stored = new INPUT_BIR();
		stored.Form = type.BioAPI_BIR_HANDLE_INPUT;
		stored.BIRinBSP = bio.BioAPI_Enroll(module, type.BioAPI_PURPOSE_ENROLL, null, PAYLOAD, 0);
		byte[] payload = new byte[3];
		assertTrue(bio.BioAPI_Verify(module, stored, payload, 0));
		// With a 3-byte buffer only the first 3 payload bytes arrive, so "secret" becomes "sec".
		assertArrayEquals("sec".getBytes(), payload);

		// Fetching the BIR consumes the handle, so verifying by that handle then fails.
		bio.BioAPI_GetBIRFromHandle(module, stored.BIRinBSP);
		assertFalse(bio.BioAPI_Verify(module, stored, payload, 0));
		assertEquals(errors.BioAPIERR_BSP_INVALID_BIR, bio.errorCode);
	}

	@Test
	public void noFingerOnSensor() throws Exception {
		int module = attach();
		Files.delete(sensor);
		bio.BioAPI_Enroll(module, type.BioAPI_PURPOSE_ENROLL, null, PAYLOAD, 0);
		assertEquals(errors.BioAPIERR_BSP_UNABLE_TO_CAPTURE, bio.errorCode);
		// An empty reading fails the same way as a missing one.
		Files.write(sensor, new byte[0]);
		bio.BioAPI_Enroll(module, type.BioAPI_PURPOSE_ENROLL, null, PAYLOAD, 0);
		assertEquals(errors.BioAPIERR_BSP_UNABLE_TO_CAPTURE, bio.errorCode);
	}

	@Test
	public void databaseInput() throws Exception {
		int module = attach();
		INPUT_BIR stored = new INPUT_BIR();
		stored.Form = type.BioAPI_DATABASE_ID_INPUT;
		stored.BIRinDb = new DBBIR_ID();
		// Database input is refused with INVALID_DB_HANDLE, here with a freshly built DBBIR_ID.
		assertFalse(bio.BioAPI_Verify(module, stored, new byte[1], 0));
		assertEquals(errors.BioAPIERR_BSP_INVALID_DB_HANDLE, bio.errorCode);
	}
}
