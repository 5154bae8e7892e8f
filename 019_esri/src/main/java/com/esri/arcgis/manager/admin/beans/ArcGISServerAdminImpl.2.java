package com.esri.arcgis.manager.admin.beans;

import java.util.logging.Logger;

// This part sets up the class's logger, its string constants and a table of decoded strings
// in a static block.
// Members used here but declared in other parts:
//   private static char[] toObfuscatedChars(String s)
//   private static String decodeString(char[] cs)
public class ArcGISServerAdminImpl {
    private static Logger logger;
    private static final String sharedText;
    public static String kmlServer;
    private static String trailingText;
    private static String closingText;
    protected static final String WCS;
    private static final String leadText;
    private static final String[] stringTable;

    static {
    	leadText = decodeString(toObfuscatedChars(""));
    	sharedText = decodeString(toObfuscatedChars(""));
    	WCS = decodeString(toObfuscatedChars(""));

    	stringTable = new String[260];
    	stringTable[0] = decodeString(toObfuscatedChars(
				""));
    	stringTable[1] = decodeString(toObfuscatedChars(
				""));
		stringTable[2] = decodeString(toObfuscatedChars(
				""));
		stringTable[3] = decodeString(toObfuscatedChars(
				""));
		stringTable[4] = decodeString(toObfuscatedChars(
				""));
		stringTable[5] = decodeString(toObfuscatedChars(
				""));
		stringTable[6] = decodeString(toObfuscatedChars(
				""));
		stringTable[7] = decodeString(toObfuscatedChars(
				""));
		stringTable[8] = decodeString(toObfuscatedChars(
				""));
		stringTable[9] = decodeString(toObfuscatedChars(
				""));
		stringTable[10] = decodeString(toObfuscatedChars(
				""));
		stringTable[11] = decodeString(toObfuscatedChars(
				""));
		stringTable[12] = decodeString(toObfuscatedChars(
				""));
		stringTable[13] = decodeString(toObfuscatedChars(
				""));
		stringTable[14] = decodeString(toObfuscatedChars(
				""));
		stringTable[15] = decodeString(toObfuscatedChars(
				""));
		stringTable[16] = decodeString(toObfuscatedChars(
				""));
		stringTable[17] = decodeString(toObfuscatedChars(
				""));
		stringTable[18] = decodeString(toObfuscatedChars(
				""));
		stringTable[19] = decodeString(toObfuscatedChars(
				""));
		stringTable[20] = decodeString(toObfuscatedChars(
				""));
		stringTable[21] = decodeString(toObfuscatedChars(
				""));
		stringTable[22] = decodeString(toObfuscatedChars(
				""));
		stringTable[23] = decodeString(toObfuscatedChars(
				""));
		stringTable[24] = decodeString(toObfuscatedChars(
				""));
		stringTable[25] = decodeString(toObfuscatedChars(
				""));
		stringTable[26] = decodeString(toObfuscatedChars(
				""));
		stringTable[27] = decodeString(toObfuscatedChars(
				""));
		stringTable[28] = decodeString(toObfuscatedChars(
				""));
		stringTable[29] = decodeString(toObfuscatedChars(
				""));
		stringTable[30] = decodeString(toObfuscatedChars(
				""));
		stringTable[31] = decodeString(toObfuscatedChars(
				""));
		stringTable[32] = decodeString(toObfuscatedChars(
				""));
		stringTable[33] = decodeString(toObfuscatedChars(
				""));
		stringTable[34] = decodeString(toObfuscatedChars(
				""));
		stringTable[35] = decodeString(toObfuscatedChars(
				""));
		stringTable[36] = decodeString(toObfuscatedChars(
				""));
		stringTable[37] = decodeString(toObfuscatedChars(
				""));
		stringTable[38] = decodeString(toObfuscatedChars(
				""));
		stringTable[39] = decodeString(toObfuscatedChars(
				""));
		stringTable[40] = decodeString(toObfuscatedChars(
				""));
		stringTable[41] = decodeString(toObfuscatedChars(
				""));
		stringTable[42] = decodeString(toObfuscatedChars(
				""));
		stringTable[43] = decodeString(toObfuscatedChars(
				""));
		stringTable[44] = decodeString(toObfuscatedChars(
				""));
		stringTable[45] = decodeString(toObfuscatedChars(
				""));
		stringTable[46] = decodeString(toObfuscatedChars(
				""));
		stringTable[47] = decodeString(toObfuscatedChars(
				""));
		stringTable[48] = decodeString(toObfuscatedChars(
				""));
		stringTable[49] = decodeString(toObfuscatedChars(
				""));
		stringTable[50] = decodeString(toObfuscatedChars(
				""));
		stringTable[51] = decodeString(toObfuscatedChars(
				""));
		stringTable[52] = decodeString(toObfuscatedChars(
				""));
		stringTable[53] = decodeString(toObfuscatedChars(
				""));
		stringTable[54] = decodeString(toObfuscatedChars(
				""));
		stringTable[55] = decodeString(toObfuscatedChars(
				""));
		stringTable[56] = decodeString(toObfuscatedChars(
				""));
		stringTable[57] = decodeString(toObfuscatedChars(
				""));
		stringTable[58] = decodeString(toObfuscatedChars(
				""));
		stringTable[59] = decodeString(toObfuscatedChars(
				""));
		stringTable[60] = decodeString(toObfuscatedChars(
				""));
		stringTable[61] = decodeString(toObfuscatedChars(
				""));
		stringTable[62] = decodeString(toObfuscatedChars(
				""));
		stringTable[63] = decodeString(toObfuscatedChars(
				""));
		stringTable[64] = decodeString(toObfuscatedChars(
				""));
		stringTable[65] = decodeString(toObfuscatedChars(
				""));
		stringTable[66] = decodeString(toObfuscatedChars(
				""));
		stringTable[67] = decodeString(toObfuscatedChars(
				""));
		stringTable[68] = decodeString(toObfuscatedChars(
				""));
		stringTable[69] = decodeString(toObfuscatedChars(
				""));
		stringTable[70] = decodeString(toObfuscatedChars(
				""));
		stringTable[71] = decodeString(toObfuscatedChars(
				""));
		stringTable[72] = decodeString(toObfuscatedChars(
				""));
		stringTable[73] = decodeString(toObfuscatedChars(
				""));
		stringTable[74] = decodeString(toObfuscatedChars(
				""));
		stringTable[75] = decodeString(toObfuscatedChars(
				""));
		stringTable[76] = decodeString(toObfuscatedChars(
				""));
		stringTable[77] = decodeString(toObfuscatedChars(
				""));
		stringTable[78] = decodeString(toObfuscatedChars(
				""));
		stringTable[79] = decodeString(toObfuscatedChars(
				""));
		stringTable[80] = decodeString(toObfuscatedChars(
				""));
		stringTable[81] = decodeString(toObfuscatedChars(
				""));
		stringTable[82] = decodeString(toObfuscatedChars(
				""));
		stringTable[83] = decodeString(toObfuscatedChars(
				""));
		stringTable[84] = decodeString(toObfuscatedChars(
				""));
		stringTable[85] = decodeString(toObfuscatedChars(
				""));
		stringTable[86] = decodeString(toObfuscatedChars(
				""));
		stringTable[87] = decodeString(toObfuscatedChars(
				""));
		stringTable[88] = decodeString(toObfuscatedChars(
				""));
		stringTable[89] = decodeString(toObfuscatedChars(
				""));
		stringTable[90] = decodeString(toObfuscatedChars(
				""));
		stringTable[91] = decodeString(toObfuscatedChars(
				""));
		stringTable[92] = decodeString(toObfuscatedChars(
				""));
		stringTable[93] = decodeString(toObfuscatedChars(
				""));
		stringTable[94] = decodeString(toObfuscatedChars(
				""));
		stringTable[95] = decodeString(toObfuscatedChars(
				""));
		stringTable[96] = decodeString(toObfuscatedChars(
				""));
		stringTable[97] = decodeString(toObfuscatedChars(
				""));
		stringTable[98] = decodeString(toObfuscatedChars(
				""));
		stringTable[99] = decodeString(toObfuscatedChars(
				""));
		stringTable[100] = decodeString(toObfuscatedChars(
				""));
		stringTable[101] = decodeString(toObfuscatedChars(
				""));
		stringTable[102] = decodeString(toObfuscatedChars(
				""));
		stringTable[103] = decodeString(toObfuscatedChars(
				""));
		stringTable[104] = decodeString(toObfuscatedChars(
				""));
		stringTable[105] = decodeString(toObfuscatedChars(
				""));
		stringTable[106] = decodeString(toObfuscatedChars(
				""));
		stringTable[107] = decodeString(toObfuscatedChars(
				""));
		stringTable[108] = decodeString(toObfuscatedChars(
				""));
		stringTable[109] = decodeString(toObfuscatedChars(
				""));
		stringTable[110] = decodeString(toObfuscatedChars(
				""));
		stringTable[111] = decodeString(toObfuscatedChars(
				""));
		stringTable[112] = decodeString(toObfuscatedChars(
				""));
		stringTable[113] = decodeString(toObfuscatedChars(
				""));
		stringTable[114] = decodeString(toObfuscatedChars(
				""));
		stringTable[115] = decodeString(toObfuscatedChars(
				""));
		stringTable[116] = decodeString(toObfuscatedChars(
				""));
		stringTable[117] = decodeString(toObfuscatedChars(
				""));
		stringTable[118] = decodeString(toObfuscatedChars(
				""));
		stringTable[119] = decodeString(toObfuscatedChars(
				""));
		stringTable[120] = decodeString(toObfuscatedChars(
				""));
		stringTable[121] = decodeString(toObfuscatedChars(
				""));
		stringTable[122] = decodeString(toObfuscatedChars(
				""));
		stringTable[123] = decodeString(toObfuscatedChars(
				""));
		stringTable[124] = decodeString(toObfuscatedChars(
				""));
		stringTable[125] = decodeString(toObfuscatedChars(
				""));
		stringTable[126] = decodeString(toObfuscatedChars(
				""));
		stringTable[127] = decodeString(toObfuscatedChars(
				""));
		stringTable[128] = decodeString(toObfuscatedChars(
				""));
		stringTable[129] = decodeString(toObfuscatedChars(
				""));
		stringTable[130] = decodeString(toObfuscatedChars(
				""));
		stringTable[131] = decodeString(toObfuscatedChars(
				""));
		stringTable[132] = decodeString(toObfuscatedChars(
				""));
		stringTable[133] = decodeString(toObfuscatedChars(
				""));
		stringTable[134] = decodeString(toObfuscatedChars(
				""));
		stringTable[135] = decodeString(toObfuscatedChars(
				""));
		stringTable[136] = decodeString(toObfuscatedChars(
				""));
		stringTable[137] = decodeString(toObfuscatedChars(
				""));
		stringTable[138] = decodeString(toObfuscatedChars(
				""));
		stringTable[139] = decodeString(toObfuscatedChars(
				""));
		stringTable[140] = decodeString(toObfuscatedChars(
				""));
		stringTable[141] = decodeString(toObfuscatedChars(
				""));
		stringTable[142] = decodeString(toObfuscatedChars(
				""));
		stringTable[143] = decodeString(toObfuscatedChars(
				""));
		stringTable[144] = decodeString(toObfuscatedChars(
				""));
		stringTable[145] = decodeString(toObfuscatedChars(
				""));
		stringTable[146] = decodeString(toObfuscatedChars(
				""));
		stringTable[147] = decodeString(toObfuscatedChars(
				""));
		stringTable[148] = decodeString(toObfuscatedChars(
				""));
		stringTable[149] = decodeString(toObfuscatedChars(
				""));
		stringTable[150] = decodeString(toObfuscatedChars(
				""));
		stringTable[151] = decodeString(toObfuscatedChars(
				""));
		stringTable[152] = decodeString(toObfuscatedChars(
				""));
		stringTable[153] = decodeString(toObfuscatedChars(
				""));
		stringTable[154] = decodeString(toObfuscatedChars(
				""));
		stringTable[155] = decodeString(toObfuscatedChars(
				""));
		stringTable[156] = decodeString(toObfuscatedChars(
				""));
		stringTable[157] = decodeString(toObfuscatedChars(
				""));
		stringTable[158] = decodeString(toObfuscatedChars(
				""));
		stringTable[159] = decodeString(toObfuscatedChars(
				""));
		stringTable[160] = decodeString(toObfuscatedChars(
				""));
		stringTable[161] = decodeString(toObfuscatedChars(
				""));
		stringTable[162] = decodeString(toObfuscatedChars(
				""));
		stringTable[163] = decodeString(toObfuscatedChars(
				""));
		stringTable[164] = decodeString(toObfuscatedChars(
				""));
		stringTable[165] = decodeString(toObfuscatedChars(
				""));
		stringTable[166] = decodeString(toObfuscatedChars(
				""));
		stringTable[167] = decodeString(toObfuscatedChars(
				""));
		stringTable[168] = decodeString(toObfuscatedChars(
				""));
		stringTable[169] = decodeString(toObfuscatedChars(
				""));
		stringTable[170] = decodeString(toObfuscatedChars(
				""));
		stringTable[171] = decodeString(toObfuscatedChars(
				""));
		stringTable[172] = decodeString(toObfuscatedChars(
				""));
		stringTable[173] = decodeString(toObfuscatedChars(
				""));
		stringTable[174] = decodeString(toObfuscatedChars(
				""));
		stringTable[175] = decodeString(toObfuscatedChars(
				""));
		stringTable[176] = decodeString(toObfuscatedChars(
				""));
		stringTable[177] = decodeString(toObfuscatedChars(
				""));
		stringTable[178] = decodeString(toObfuscatedChars(
				""));
		stringTable[179] = decodeString(toObfuscatedChars(
				""));
		stringTable[180] = decodeString(toObfuscatedChars(
				""));
		stringTable[181] = decodeString(toObfuscatedChars(
				""));
		stringTable[182] = decodeString(toObfuscatedChars(
				""));
		stringTable[183] = decodeString(toObfuscatedChars(
				""));
		stringTable[184] = decodeString(toObfuscatedChars(
				""));
		stringTable[185] = decodeString(toObfuscatedChars(
				""));
		stringTable[186] = decodeString(toObfuscatedChars(
				""));
		stringTable[187] = decodeString(toObfuscatedChars(
				""));
		stringTable[188] = decodeString(toObfuscatedChars(
				""));
		stringTable[189] = decodeString(toObfuscatedChars(
				""));
		stringTable[190] = decodeString(toObfuscatedChars(
				""));
		stringTable[191] = decodeString(toObfuscatedChars(
				""));
		stringTable[192] = decodeString(toObfuscatedChars(
				""));
		stringTable[193] = decodeString(toObfuscatedChars(
				""));
		stringTable[194] = decodeString(toObfuscatedChars(
				""));
		stringTable[195] = decodeString(toObfuscatedChars(
				""));
		stringTable[196] = decodeString(toObfuscatedChars(
				""));
		stringTable[197] = decodeString(toObfuscatedChars(
				""));
		stringTable[198] = decodeString(toObfuscatedChars(
				""));
		stringTable[199] = decodeString(toObfuscatedChars(
				""));
		stringTable[200] = decodeString(toObfuscatedChars(
				""));
		stringTable[201] = decodeString(toObfuscatedChars(
				""));
		stringTable[202] = decodeString(toObfuscatedChars(
				""));
		stringTable[203] = decodeString(toObfuscatedChars(
				""));
		stringTable[204] = decodeString(toObfuscatedChars(
				""));
		stringTable[205] = decodeString(toObfuscatedChars(
				""));
		stringTable[206] = decodeString(toObfuscatedChars(
				""));
		stringTable[207] = decodeString(toObfuscatedChars(
				""));
		stringTable[208] = decodeString(toObfuscatedChars(
				""));
		stringTable[209] = decodeString(toObfuscatedChars(
				""));
		stringTable[210] = decodeString(toObfuscatedChars(
				""));
		stringTable[211] = decodeString(toObfuscatedChars(
				""));
		stringTable[212] = decodeString(toObfuscatedChars(
				""));
		stringTable[213] = decodeString(toObfuscatedChars(
				""));
		stringTable[214] = decodeString(toObfuscatedChars(
				""));
		stringTable[215] = decodeString(toObfuscatedChars(
				""));
		stringTable[216] = decodeString(toObfuscatedChars(
				""));
		stringTable[217] = decodeString(toObfuscatedChars(
				""));
		stringTable[218] = decodeString(toObfuscatedChars(
				""));
		stringTable[219] = decodeString(toObfuscatedChars(
				""));
		stringTable[220] = decodeString(toObfuscatedChars(
				""));
		stringTable[221] = decodeString(toObfuscatedChars(
				""));
		stringTable[222] = decodeString(toObfuscatedChars(
				""));
		stringTable[223] = decodeString(toObfuscatedChars(
				""));
		stringTable[224] = decodeString(toObfuscatedChars(
				""));
		stringTable[225] = decodeString(toObfuscatedChars(
				""));
		stringTable[226] = decodeString(toObfuscatedChars(
				""));
		stringTable[227] = decodeString(toObfuscatedChars(
				""));
		stringTable[228] = decodeString(toObfuscatedChars(
				""));
		stringTable[229] = decodeString(toObfuscatedChars(
				""));
		stringTable[230] = decodeString(toObfuscatedChars(
				""));
		stringTable[231] = decodeString(toObfuscatedChars(
				""));
		stringTable[232] = decodeString(toObfuscatedChars(
				""));
		stringTable[233] = decodeString(toObfuscatedChars(
				""));
		stringTable[234] = decodeString(toObfuscatedChars(
				""));
		stringTable[235] = decodeString(toObfuscatedChars(
				""));
		stringTable[236] = decodeString(toObfuscatedChars(
				""));
		stringTable[237] = decodeString(toObfuscatedChars(
				""));
		stringTable[238] = decodeString(toObfuscatedChars(
				""));
		stringTable[239] = decodeString(toObfuscatedChars(
				""));
		stringTable[240] = decodeString(toObfuscatedChars(
				""));
		stringTable[241] = decodeString(toObfuscatedChars(
				""));
		stringTable[242] = decodeString(toObfuscatedChars(
				""));
		stringTable[243] = decodeString(toObfuscatedChars(
				""));
		stringTable[244] = decodeString(toObfuscatedChars(
				""));
		stringTable[245] = decodeString(toObfuscatedChars(
				""));
		stringTable[246] = decodeString(toObfuscatedChars(
				""));
		stringTable[247] = decodeString(toObfuscatedChars(
				""));
		stringTable[248] = decodeString(toObfuscatedChars(
				""));
		stringTable[249] = decodeString(toObfuscatedChars(
				""));
		stringTable[250] = decodeString(toObfuscatedChars(
				""));
		stringTable[251] = decodeString(toObfuscatedChars(
				""));
		stringTable[252] = decodeString(toObfuscatedChars(
				""));
		stringTable[253] = decodeString(toObfuscatedChars(
				""));
		stringTable[254] = decodeString(toObfuscatedChars(
				""));
		stringTable[255] = decodeString(toObfuscatedChars(
				""));
		stringTable[256] = decodeString(toObfuscatedChars(
				""));
		stringTable[257] = decodeString(toObfuscatedChars(
				""));
		stringTable[258] = decodeString(toObfuscatedChars(
				""));
		stringTable[259] = decodeString(toObfuscatedChars(
				""));

    	logger = Logger.getLogger(ArcGISServerAdminImpl.class.getName());
    	kmlServer = decodeString(toObfuscatedChars(""));
    	trailingText = decodeString(toObfuscatedChars(""));
    	closingText = decodeString(toObfuscatedChars(""));
	}
}
