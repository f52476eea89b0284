package com.gs.bioapi;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Paths;

import org.junit.Test;

public class Win32Test {

	/** Run in a JVM of its own by libraryNotLoaded: prints what a new win32 says. */
	public static void main(String[] args) {
		System.out.println("errorCode=" + new win32().errorCode);
	}

	@Test
	public void libraryNotLoaded() throws Exception {
		String classPath = String.join(File.pathSeparator, where(win32.class), where(Win32Test.class), where(Test.class));
		Process java = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.library.path=" + new File("no-such-folder").getAbsolutePath(),
				"-cp", classPath, Win32Test.class.getName()).redirectErrorStream(true).start();
		String printed = new String(java.getInputStream().readAllBytes());
		assertEquals(0, java.waitFor());
		assertTrue(printed, printed.contains("errorCode=" + win32.DLL_NOT_LOADED));
	}

	private static String where(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}
}
