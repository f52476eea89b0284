/*
 * Wraps a native BioAPI library through JNI. The static initializer loads the library once. Each
 * instance method builds Java arrays as out-parameters, calls a private static native counterpart,
 * stores its status in errorCode and turns the outputs into BSP_SCHEMA, VERSION, BIR or handle
 * values. Wrappers report native status through errorCode rather than exceptions, so callers must
 * check it after each call. The handle returned by BioAPI_ModuleAttach is what BioAPI_Enroll,
 * BioAPI_GetBIRFromHandle and BioAPI_Verify take, and a template handle from BioAPI_Enroll can be
 * passed to BioAPI_GetBIRFromHandle.
 */
package com.gs.bioapi;

public class win32 {
        /**
         * Status of the most recent wrapper call on this instance; each call overwrites it, so
         * read it before the next call.
         */
        public int     errorCode = errors.BioAPI_OK;
        public static final int DLL_NOT_LOADED = 9;
        public static final int INVALID_HANDLE = -1;
        /**
         * Set only by the static initializer and read by the constructor.
         */
        private static boolean isLoaded = false;
        private static final String dllName = "GS_BioAPI_JNI";
        private static final String friendlyName = "BioAPI wrapper for win32";
        static {
            try {
              System.loadLibrary(dllName);
              isLoaded = true;
            }
            catch (UnsatisfiedLinkError e) {
              System.out.println(friendlyName + " Library '" + dllName + "' not found");
            }
            catch (SecurityException e) {
               System.out.println(friendlyName + " Cannot load library '" + dllName + "'");
            }
            catch (Exception e)
            {
               System.out.println(friendlyName + "'" + dllName + "' is failed");
            }
        }
        public win32() {

          if (isLoaded) {
              errorCode = errors.BioAPI_OK;
          }
          else
              errorCode = DLL_NOT_LOADED;
        }

        /**
         * The native fills one-element arrays as out-parameters. A VERSION is returned even on
         * failure, holding whatever the native wrote, or 0.0 if it wrote nothing.
         */
        public VERSION BioAPI_Init()
        {
            int MajorVersion[] = new int[1];
            int MinorVersion[] = new int[1];
            errorCode = BioAPI_Init(MajorVersion, MinorVersion);
            return new VERSION(MajorVersion[0], MinorVersion[0]);
        }

        private static native int BioAPI_Init(int MajorVersion[], int MinorVersion[]);

        public static native int BioAPI_Terminate();


        /**
         * count[0] goes in as the capacity of 100 and comes back as the number of modules filled.
         * Each module may report up to 16 formats, and module IDs are 16 bytes.
         */
        private final static int MAX_BSP_SCHEMAS = 100;
        private final static int UUID_LENGTH = 16;
        private final static int MDSU_MAX_VALUE_COUNT = 16;

        public BSP_SCHEMA[] BioAPI_EnumModules() {
            int count[] = new int[1];
            count[0] = MAX_BSP_SCHEMAS;
            
            // These are parallel arrays: index i in every array describes module i. SpecVersion,
            // ProductVersion and each format entry hold two ints.
            byte ModuleId[][] = new byte[MAX_BSP_SCHEMAS][UUID_LENGTH];
            int DeviceId[] = new int[MAX_BSP_SCHEMAS];
            String BSPName[] = new String[MAX_BSP_SCHEMAS];
            int SpecVersion[][] = new int[MAX_BSP_SCHEMAS][2];
            int ProductVersion[][] = new int[MAX_BSP_SCHEMAS][2];
            String Vendor[] = new String[MAX_BSP_SCHEMAS];
            int BspSupportedFormats[][][] = new int[MAX_BSP_SCHEMAS][MDSU_MAX_VALUE_COUNT][2];
            int NumSupportedFormats[] = new int[MAX_BSP_SCHEMAS];
            int FactorsMask[] = new int[MAX_BSP_SCHEMAS];
            int Operations[] = new int[MAX_BSP_SCHEMAS];
            int Options[] = new int[MAX_BSP_SCHEMAS];
            int PayloadPolicy[] = new int[MAX_BSP_SCHEMAS];
            int MaxPayloadSize[] = new int[MAX_BSP_SCHEMAS];
            int DefaultVerifyTimeout[] = new int[MAX_BSP_SCHEMAS];
            int DefaultIdentifyTimeout[] = new int[MAX_BSP_SCHEMAS];
            int DefaultCaptureTimeout[] = new int[MAX_BSP_SCHEMAS];
            int DefaultEnrollTimeout[] = new int[MAX_BSP_SCHEMAS];
            int MaxBspDbSize[] = new int[MAX_BSP_SCHEMAS];
            int MaxIdentify[] = new int[MAX_BSP_SCHEMAS];
            String Description[] = new String[MAX_BSP_SCHEMAS];
            String Path[] = new String[MAX_BSP_SCHEMAS];

            errorCode = BioAPI_EnumModules(count, ModuleId, DeviceId, BSPName, SpecVersion, ProductVersion,
                    Vendor, BspSupportedFormats, NumSupportedFormats, FactorsMask, Operations, Options, PayloadPolicy, 
                    MaxPayloadSize, 
                    DefaultVerifyTimeout, DefaultIdentifyTimeout, DefaultCaptureTimeout, DefaultEnrollTimeout, 
                    MaxBspDbSize, MaxIdentify, Description, Path);

            // On failure no schemas are built and errorCode holds the status.
            if (errorCode != errors.BioAPI_OK)
                return null;

            BSP_SCHEMA schemas[] = new BSP_SCHEMA[count[0]];

            for (int i = 0; i < count[0]; i++)
            {
                schemas[i] = new BSP_SCHEMA();
                schemas[i].ModuleId = new byte[UUID_LENGTH];
                // Copies the ID so the schema does not share the scratch row.
                System.arraycopy(ModuleId[i], 0, schemas[i].ModuleId, 0, UUID_LENGTH);
                schemas[i].DeviceId = DeviceId[i];
                // Each filled name slot must be non-null, since copying a null String throws
                // NullPointerException; the same holds for Vendor, Description and Path.
                schemas[i].BSPName = new String(BSPName[i]);
                schemas[i].SpecVersion = new VERSION(SpecVersion[i][0], SpecVersion[i][1]);
                schemas[i].ProductVersion = new VERSION(ProductVersion[i][0], ProductVersion[i][1]);
                schemas[i].Vendor = new String(Vendor[i]);
                // With zero formats, BspSupportedFormats stays null rather than empty.
                if (NumSupportedFormats[i] > 0)
                {
                    schemas[i].BspSupportedFormats = new BIR_BIOMETRIC_DATA_FORMAT[NumSupportedFormats[i]];

                    for (int j = 0; j < NumSupportedFormats[i]; j++)
                    {
                        // Element 0 is the format owner and element 1 the format ID.
                        schemas[i].BspSupportedFormats[j] = new BIR_BIOMETRIC_DATA_FORMAT(
                                BspSupportedFormats[i][j][0], BspSupportedFormats[i][j][1]);
                    }
                }
                schemas[i].FactorsMask = FactorsMask[i];
                schemas[i].Operations = Operations[i];
                schemas[i].Options = Options[i];
                schemas[i].PayloadPolicy = PayloadPolicy[i];
                schemas[i].MaxPayloadSize = MaxPayloadSize[i];
                schemas[i].DefaultVerifyTimeout = DefaultVerifyTimeout[i];
                schemas[i].DefaultIdentifyTimeout = DefaultIdentifyTimeout[i];
                schemas[i].DefaultCaptureTimeout = DefaultCaptureTimeout[i];
                schemas[i].DefaultEnrollTimeout = DefaultEnrollTimeout[i];
                schemas[i].MaxBspDbSize = MaxBspDbSize[i];
                schemas[i].MaxIdentify = MaxIdentify[i];
                schemas[i].Description = new String(Description[i]);
                schemas[i].Path = new String(Path[i]);
            }

            return schemas;
        }

        private static native int BioAPI_EnumModules(int count[], byte[][] ModuleId, int DeviceId[], String []BSPName,
                                                        int[][] SpecVersion, int[][] ProductVersion,
                                                        String[] Vendor, int[][][] BspSupportedFormats, int[] NumSupportedFormats,
                                                        int[] FactorsMask, int[] Operations, int[] Options,
                                                        int[] PayloadPolicy, int[] MaxPayloadSize,
                                                        int[] DefaultVerifyTimeout, int[] DefaultIdentifyTimeout,
                                                        int[] DefaultCaptureTimeout, int[] DefaultEnrollTimeout, int[] MaxBspDbSize,
                                                        int[] MaxIdentify, String [] Description, String [] Path);
        
        /**
         * Load and unload take the 16-byte module ID, as found in BSP_SCHEMA.ModuleId, and return
         * status directly without touching errorCode.
         */
        public static native int BioAPI_ModuleLoad(byte[] ModuleGuid);
        public static native int BioAPI_ModuleUnload(byte[] ModuleGuid);

        /**
         * Version is an out-parameter and must be non-null; it is overwritten from ver even when
         * the attach fails. On failure the returned handle is INVALID_HANDLE, -1.
         */
        public int BioAPI_ModuleAttach(byte[] ModuleGuid, VERSION Version)
        {
            int ModuleHandle[] = new int[1];
            int ver[] = new int[2];

            errorCode = BioAPI_ModuleAttach(ModuleGuid, ver, ModuleHandle);

            if (errorCode != errors.BioAPI_OK){
                ModuleHandle[0] = INVALID_HANDLE;
            }

            Version.Major = ver[0];
            Version.Minor = ver[1];

            return ModuleHandle[0];
        }

        private static native int BioAPI_ModuleAttach(byte[] ModuleGuid, int[] ver, int[] ModuleHandle);

        public static native int BioAPI_ModuleDetach(int ModuleHandle);

        /**
         * Returns the new template handle. On failure the handle is whatever the native left, or 0
         * if it was untouched, so check errorCode first.
         */
        public int BioAPI_Enroll(int ModuleHandle, int Purpose, INPUT_BIR storedTemplate, byte[] Payload, int Timeout)
        {
            int NewTemplateHandle[] = new int[1];
            errorCode = BioAPI_Enroll(ModuleHandle, Purpose, storedTemplate, NewTemplateHandle, Payload, Timeout);
            return NewTemplateHandle[0];
        }

        private static native int BioAPI_Enroll(int ModuleHandle, int Purpose, INPUT_BIR storedTemplate,
                                                int[] NewTemplateHandle, byte[] Payload,int Timeout);


        /**
         * The header and its format are created before the call so the native can set their fields
         * in place. Returns null when the status is not BioAPI_OK.
         */
        public BIR BioAPI_GetBIRFromHandle(int ModuleHandle, int BIRHandle)
        {
            BIR bir = new BIR();
            bir.Header = new BIR_HEADER();
            bir.Header.Format = new BIR_BIOMETRIC_DATA_FORMAT();
            errorCode = BioAPI_GetBIRFromHandle(ModuleHandle, BIRHandle, bir);

            if (errorCode != errors.BioAPI_OK)
                bir = null;
            
            return bir;
        }

        private static native int BioAPI_GetBIRFromHandle(int ModuleHandle, int BIRHandle, BIR bir);


        public boolean BioAPI_Verify(int ModuleHandle, INPUT_BIR StoredTemplate, byte[] Payload, int Timeout)
        {
            // Integer division gives 2147483647 / 100000 = 21474.
            int MaxFARRequested = 0x7FFFFFFF / 100000;    // a false accept at most once in 100000; 0x7FFFFFFF is probability one
            int MaxFRRRequested = 0;
            int FARPrecedence = 1;
            // AdaptedBIR, FARAchieved and FRRAchieved are passed by value, so nothing the native
            // computes for them reaches Java.
            int AdaptedBIR = 0;
            int FARAchieved = 0;
            int FRRAchieved = 0;
            int result[] = new int[1];

            errorCode = BioAPI_Verify(ModuleHandle, MaxFARRequested, MaxFRRRequested, FARPrecedence, StoredTemplate,
                            AdaptedBIR, result, FARAchieved, FRRAchieved, Payload, Timeout);

            // A failed call is forced to false, so a mismatch and an error look the same here;
            // errorCode tells them apart.
            if (errorCode != errors.BioAPI_OK)
                result[0] = 0;

            return result[0] != 0;
        }

        private static native int BioAPI_Verify(int ModuleHandle, int MaxFARRequested, int MaxFRRRequested, int FARPrecedence, INPUT_BIR StoredTemplate,
                            int AdaptedBIR, int[] result, int FARAchieved, int FRRAchieved, byte[] Payload, int Timeout);
    

}
