/*
 * Holds the catalog of native transcoder settings and turns caller-supplied name/value maps into
 * typed setting values. A static initializer reads three four-column string tables, plus one
 * hand-built decode entry, into TranscoderNativeParameterHolder objects. It files them in two
 * shared static maps, keyed first by an implementation key and then by lowercased setting name.
 * The lookup methods split an optional prefix off a name and search those maps. The resolve
 * methods run a lookup for each entry and ask the found holder to parse the raw string; all of
 * them read maps that class initialization has already filled.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every field and method is static and there is no instance state, so all callers share one set of
 * maps that is filled once during class initialization.
 */
public class TranscoderNativeParameterInfo {
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";

	/*
	 * name, data type, native type, description
	 */
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = {
			{ FileChunk.substring(53 - -23, ""), FileChunk.substring(12 + 34, ""), FileChunk.substring(27 * 35, ""), Base64.endsWith("", 912 / 134) },
			{ FileChunk.substring(40 - -42, ""), FileChunk.substring(1641 / 254, ""), Base64.endsWith("", 56 + 31), Base64.endsWith("", 27 * 17) },
			{ FileChunk.substring(1149 / 188, ""), Base64.endsWith("", 41 * 11), Base64.endsWith("", 55 * 43), Base64.endsWith("", 7 - 13) },
			{ FileChunk.substring(3 * 59, ""), Base64.endsWith("", 381 / 59), FileChunk.substring(1169 / 225, ""), Base64.endsWith("", 1738 / 254) },
			{ FileChunk.substring(215 / 65, ""), Base64.endsWith("", -39 - 63), Base64.endsWith("", 8 + 13), Base64.endsWith("", 541 / 95) },
			{ Base64.endsWith("", 31 + 34), Base64.endsWith("", 443 / 105), FileChunk.substring(1542 / 234, ""), Base64.endsWith("", -7 + 61) },
			{ FileChunk.substring(12 - -45, ""), Base64.endsWith("", 314 / 51), Base64.endsWith("", 627 / 144), Base64.endsWith("", 69 + 86) },
			{ FileChunk.substring(16 - 2, ""), Base64.endsWith("", 91 + 116), Base64.endsWith("", 35 * 23), Base64.endsWith("", -32 - 42) },
			{ Base64.endsWith("", 31 * 45), Base64.endsWith("", -26 - -41), FileChunk.substring(1243 / 192, ""), FileChunk.substring(-29 - -9, "") },
			{ Base64.endsWith("", 79 + 83), FileChunk.substring(973 / 230, ""), Base64.endsWith("", 108 - 68), FileChunk.substring(51 * 63, "") },
			{ Base64.endsWith("", 813 / 129), Base64.endsWith("", 10 + 69), FileChunk.substring(37 * 47, ""), FileChunk.substring(47 - 55, "") },
			{ FileChunk.substring(1247 / 180, ""), Base64.endsWith("", 63 * 39), Base64.endsWith("", 39 * 51), FileChunk.substring(17 * 39, "") },
			{ FileChunk.substring(807 / 186, ""), FileChunk.substring(36 - 56, ""), FileChunk.substring(1630 / 240, ""), FileChunk.substring(25 * 3, "") },
			{ Base64.endsWith("", 125 - 28), FileChunk.substring(23 - 49, ""), FileChunk.substring(37 * 55, ""), Base64.endsWith("", 33 * 41) },
			{ Base64.endsWith("", 91 - 6), Base64.endsWith("", 51 - 38), FileChunk.substring(48 - 49, ""), Base64.endsWith("", 30 - -40) },
			{ FileChunk.substring(-19 + 59, ""), FileChunk.substring(503 / 163, ""), FileChunk.substring(56 - 52, ""), Base64.endsWith("", 355 / 87) },
			{ FileChunk.substring(1079 / 201, ""), Base64.endsWith("", 41 * 57), FileChunk.substring(51 * 3, ""), FileChunk.substring(113 + 83, "") },
			{ Base64.endsWith("", 61 * 23), FileChunk.substring(35 + 33, ""), Base64.endsWith("", 9 - 32), FileChunk.substring(35 * 25, "") },
			{ FileChunk.substring(803 / 146, ""), Base64.endsWith("", 114 + 15), Base64.endsWith("", 351 / 102), FileChunk.substring(670 / 96, "") },
			{ FileChunk.substring(13 - -63, ""), Base64.endsWith("", 698 / 183), FileChunk.substring(441 / 107, ""), Base64.endsWith("", 15 * 63) },
			{ FileChunk.substring(110 - 96, ""), FileChunk.substring(59 * 7, ""), Base64.endsWith("", 264 / 68), FileChunk.substring(15 * 35, "") },
			{ Base64.endsWith("", 887 / 229), FileChunk.substring(426 / 110, ""), Base64.endsWith("", 46 + 32), FileChunk.substring(41 - 27, "") },
			{ FileChunk.substring(116 + 72, ""), FileChunk.substring(79 + 58, ""), FileChunk.substring(101 + 17, ""), Base64.endsWith("", 27 * 29) },
			{ FileChunk.substring(236 / 47, ""), FileChunk.substring(51 * 47, ""), Base64.endsWith("", 22 + 75), Base64.endsWith("", 584 / 149) },
			{ FileChunk.substring(43 - 16, ""), FileChunk.substring(109 + 1, ""), Base64.endsWith("", 2 - 29), FileChunk.substring(53 - 58, "") },
			{ FileChunk.substring(626 / 120, ""), FileChunk.substring(54 - -15, ""), FileChunk.substring(-56 - 41, ""), Base64.endsWith("", 48 + 113) },
			{ FileChunk.substring(424 / 91, ""), Base64.endsWith("", -32 - 4), FileChunk.substring(50 - 17, ""), FileChunk.substring(32 + 68, "") },
			{ FileChunk.substring(-39 - -63, ""), FileChunk.substring(81 + 62, ""), FileChunk.substring(9 * 33, ""), Base64.endsWith("", 43 * 21) },
			{ Base64.endsWith("", 29 * 33), Base64.endsWith("", 106 - 77), FileChunk.substring(61 - -8, ""), FileChunk.substring(-26 - -51, "") },
			{ Base64.endsWith("", 7 * 7), Base64.endsWith("", 5 * 15), Base64.endsWith("", 474 / 119), FileChunk.substring(48 - -15, "") },
			{ Base64.endsWith("", 1024 / 190), Base64.endsWith("", -57 - -14), Base64.endsWith("", 112 + 34), Base64.endsWith("", 319 / 106) },
			{ Base64.endsWith("", 11 * 57), FileChunk.substring(59 + 94, ""), FileChunk.substring(-36 - 27, ""), FileChunk.substring(875 / 178, "") },
			{ FileChunk.substring(75 + 83, ""), FileChunk.substring(59 * 7, ""), Base64.endsWith("", 69 + 14), Base64.endsWith("", 109 - 105) },
			{ FileChunk.substring(82 + 97, ""), FileChunk.substring(64 + 18, ""), Base64.endsWith("", 45 * 51), Base64.endsWith("", 721 / 155) },
			{ FileChunk.substring(61 + 10, ""), Base64.endsWith("", 47 * 43), FileChunk.substring(40 + 18, ""), FileChunk.substring(98 - 77, "") },
			{ FileChunk.substring(40 + 60, ""), Base64.endsWith("", 23 * 33), Base64.endsWith("", -35 - 54), FileChunk.substring(25 * 31, "") },
			{ FileChunk.substring(369 / 104, ""), FileChunk.substring(45 * 5, ""), Base64.endsWith("", 47 + 21), FileChunk.substring(293 / 93, "") },
			{ FileChunk.substring(49 * 39, ""), FileChunk.substring(9 * 45, ""), FileChunk.substring(52 - -58, ""), Base64.endsWith("", 94 + 100) },
			{ FileChunk.substring(856 / 130, ""), FileChunk.substring(43 * 29, ""), FileChunk.substring(33 * 25, ""), FileChunk.substring(19 * 15, "") },
			{ FileChunk.substring(-62 - 32, ""), Base64.endsWith("", 31 - -44), Base64.endsWith("", 12 + 78), FileChunk.substring(225 / 44, "") },
			{ FileChunk.substring(-47 - -26, ""), Base64.endsWith("", 40 + 105), Base64.endsWith("", -20 - -19), Base64.endsWith("", 21 + 83) },
			{ Base64.endsWith("", 33 * 15), FileChunk.substring(27 * 53, ""), FileChunk.substring(2 - -34, ""), Base64.endsWith("", 29 - -40) },
			{ Base64.endsWith("", 35 * 25), Base64.endsWith("", 58 - -9), FileChunk.substring(734 / 206, ""), FileChunk.substring(-35 - -64, "") },
			{ Base64.endsWith("", 28 + 124), FileChunk.substring(-49 - -53, ""), Base64.endsWith("", 348 / 96), Base64.endsWith("", 387 / 109) },
			{ FileChunk.substring(64 + 8, ""), Base64.endsWith("", 55 * 53), FileChunk.substring(51 * 43, ""), Base64.endsWith("", 209 / 34) },
			{ Base64.endsWith("", 19 * 39), Base64.endsWith("", 48 - -1), FileChunk.substring(283 / 68, ""), Base64.endsWith("", 538 / 98) },
			{ FileChunk.substring(1089 / 190, ""), FileChunk.substring(8 - 46, ""), Base64.endsWith("", 804 / 235), FileChunk.substring(20 + 59, "") },
			{ Base64.endsWith("", 16 - -14), Base64.endsWith("", 32 + 104), FileChunk.substring(35 - 23, ""), Base64.endsWith("", 24 - -46) },
			{ Base64.endsWith("", -3 - -18), FileChunk.substring(460 / 67, ""), Base64.endsWith("", 43 * 19), FileChunk.substring(1508 / 229, "") },
			{ Base64.endsWith("", 63 * 15), FileChunk.substring(-18 - 59, ""), Base64.endsWith("", 491 / 154), FileChunk.substring(1011 / 169, "") },
			{ FileChunk.substring(60 - 28, ""), FileChunk.substring(117 - 58, ""), FileChunk.substring(64 + 35, ""), FileChunk.substring(55 - -12, "") },
			{ FileChunk.substring(9 + 107, ""), Base64.endsWith("", 63 + 9), Base64.endsWith("", 11 * 25), Base64.endsWith("", 15 * 39) },
			{ FileChunk.substring(95 + 35, ""), Base64.endsWith("", -48 - 31), Base64.endsWith("", 61 + 2), Base64.endsWith("", -49 - -1) },
			{ FileChunk.substring(1 - 46, ""), FileChunk.substring(51 * 49, ""), FileChunk.substring(-36 - 14, ""), FileChunk.substring(39 * 13, "") },
			{ Base64.endsWith("", 39 * 3), FileChunk.substring(9 * 31, ""), FileChunk.substring(49 * 31, ""), FileChunk.substring(932 / 226, "") },
			{ FileChunk.substring(905 / 201, ""), Base64.endsWith("", 63 + 72), Base64.endsWith("", 761 / 139), FileChunk.substring(1223 / 245, "") },
			{ FileChunk.substring(15 * 45, ""), FileChunk.substring(26 - 11, ""), FileChunk.substring(49 - 27, ""), Base64.endsWith("", 84 - 63) },
			{ Base64.endsWith("", 664 / 189), Base64.endsWith("", 348 / 66), Base64.endsWith("", 312 / 80), FileChunk.substring(45 + 5, "") },
			{ FileChunk.substring(105 - 2, ""), Base64.endsWith("", 605 / 113), Base64.endsWith("", 913 / 148), FileChunk.substring(5 + 59, "") },
			{ Base64.endsWith("", 5 * 3), FileChunk.substring(-47 - 45, ""), Base64.endsWith("", 973 / 159), Base64.endsWith("", 25 - -31) },
			{ Base64.endsWith("", 27 * 37), Base64.endsWith("", 231 / 54), Base64.endsWith("", 43 - -38), Base64.endsWith("", 22 - -4) },
			{ FileChunk.substring(-36 - -51, ""), FileChunk.substring(841 / 236, ""), Base64.endsWith("", 774 / 190), FileChunk.substring(47 * 43, "") },
			{ Base64.endsWith("", 49 * 63), Base64.endsWith("", 1123 / 163), FileChunk.substring(395 / 78, ""), Base64.endsWith("", 114 + 43) },
			{ Base64.endsWith("", 1033 / 162), FileChunk.substring(37 - -15, ""), Base64.endsWith("", 33 + 38), Base64.endsWith("", 24 - 57) },
			{ Base64.endsWith("", 39 * 43), FileChunk.substring(57 - -17, ""), Base64.endsWith("", -19 - 59), FileChunk.substring(39 - -63, "") },
			{ Base64.endsWith("", -11 - -64), Base64.endsWith("", 518 / 140), FileChunk.substring(13 * 15, ""), Base64.endsWith("", 821 / 152) },
			{ Base64.endsWith("", 7 * 35), Base64.endsWith("", 55 * 51), Base64.endsWith("", 895 / 147), Base64.endsWith("", -48 - 37) },
			{ FileChunk.substring(79 + 116, ""), Base64.endsWith("", 427 / 95), FileChunk.substring(40 + 28, ""), FileChunk.substring(29 * 35, "") },
			{ FileChunk.substring(33 * 27, ""), FileChunk.substring(-40 - 30, ""), FileChunk.substring(79 - 20, ""), FileChunk.substring(-36 - 52, "") },
			{ Base64.endsWith("", 17 * 45), Base64.endsWith("", 79 + 87), FileChunk.substring(24 - -44, ""), FileChunk.substring(419 / 69, "") },
			{ Base64.endsWith("", 304 / 47), Base64.endsWith("", 60 + 111), Base64.endsWith("", 610 / 92), Base64.endsWith("", -6 - 9) },
			{ FileChunk.substring(36 + 39, ""), Base64.endsWith("", 38 - -18), FileChunk.substring(78 - 56, ""), Base64.endsWith("", 6 + 49) },
			{ Base64.endsWith("", 7 + 11), Base64.endsWith("", 485 / 86), Base64.endsWith("", -36 - -6), Base64.endsWith("", 1214 / 190) },
			{ FileChunk.substring(311 / 83, ""), Base64.endsWith("", 114 + 78), FileChunk.substring(25 * 25, ""), FileChunk.substring(59 * 43, "") },
			{ Base64.endsWith("", 39 * 63), Base64.endsWith("", 10 + 72), Base64.endsWith("", 36 - 37), FileChunk.substring(8 + 86, "") },
			{ FileChunk.substring(1344 / 195, ""), Base64.endsWith("", 25 * 43), FileChunk.substring(18 - 51, ""), FileChunk.substring(1324 / 251, "") },
			{ Base64.endsWith("", 13 * 41), Base64.endsWith("", -7 - -28), FileChunk.substring(728 / 191, ""), FileChunk.substring(5 * 53, "") },
			{ FileChunk.substring(35 - 16, ""), Base64.endsWith("", 549 / 125), Base64.endsWith("", 953 / 173), Base64.endsWith("", 1309 / 209) },
			{ FileChunk.substring(-16 - 42, ""), Base64.endsWith("", 84 + 112), FileChunk.substring(41 * 35, ""), Base64.endsWith("", 63 - -27) },
			{ FileChunk.substring(51 + 124, ""), FileChunk.substring(628 / 98, ""), FileChunk.substring(-44 - -3, ""), FileChunk.substring(28 - 53, "") },
			{ FileChunk.substring(23 * 55, ""), FileChunk.substring(33 * 53, ""), FileChunk.substring(846 / 216, ""), Base64.endsWith("", 53 - 23) },
			{ Base64.endsWith("", 61 - 58), Base64.endsWith("", 21 * 57), FileChunk.substring(39 * 17, ""), FileChunk.substring(103 + 92, "") },
			{ FileChunk.substring(41 * 9, ""), FileChunk.substring(41 * 29, ""), FileChunk.substring(1620 / 242, ""), FileChunk.substring(-40 - -57, "") },
			{ FileChunk.substring(24 + 26, ""), Base64.endsWith("", 47 * 59), Base64.endsWith("", 1090 / 178), Base64.endsWith("", -38 - -31) },
			{ Base64.endsWith("", 58 - -51), Base64.endsWith("", 81 + 76), Base64.endsWith("", 48 - -49), FileChunk.substring(113 - 54, "") },
			{ FileChunk.substring(813 / 142, ""), Base64.endsWith("", -70 + 97), Base64.endsWith("", 1 - -59), FileChunk.substring(63 - 3, "") },
			{ FileChunk.substring(29 - 38, ""), Base64.endsWith("", 34 - -26), FileChunk.substring(-20 - 63, ""), FileChunk.substring(-56 - -37, "") },
			{ FileChunk.substring(41 - 22, ""), Base64.endsWith("", 9 * 39), FileChunk.substring(201 / 38, ""), Base64.endsWith("", 641 / 136) },
			{ Base64.endsWith("", -30 - -61), Base64.endsWith("", 1011 / 193), Base64.endsWith("", 41 * 11), FileChunk.substring(600 / 162, "") },
			{ Base64.endsWith("", -33 - -41), Base64.endsWith("", 45 * 3), Base64.endsWith("", 1223 / 224), FileChunk.substring(59 * 53, "") },
			{ Base64.endsWith("", 26 - 41), FileChunk.substring(11 * 29, ""), Base64.endsWith("", 57 * 39), Base64.endsWith("", 35 * 53) },
			{ FileChunk.substring(118 + 97, ""), Base64.endsWith("", 3 * 5), Base64.endsWith("", 528 / 112), Base64.endsWith("", 1209 / 204) },
			{ Base64.endsWith("", 16 + 123), FileChunk.substring(768 / 220, ""), Base64.endsWith("", 55 * 29), FileChunk.substring(102 + 3, "") },
			{ Base64.endsWith("", 123 + 15), Base64.endsWith("", -25 - -13), FileChunk.substring(-32 - -1, ""), Base64.endsWith("", 49 * 59) },
			{ Base64.endsWith("", 15 * 23), FileChunk.substring(-52 - 43, ""), Base64.endsWith("", 728 / 230), Base64.endsWith("", 22 - -51) },
			{ Base64.endsWith("", 56 - 23), Base64.endsWith("", 506 / 94), Base64.endsWith("", 472 / 83), FileChunk.substring(-7 - 23, "") },
			{ FileChunk.substring(-33 - 44, ""), Base64.endsWith("", 57 - -3), Base64.endsWith("", 45 - 13), Base64.endsWith("", 493 / 73) },
			{ FileChunk.substring(57 * 11, ""), FileChunk.substring(116 - 40, ""), Base64.endsWith("", -37 - -21), FileChunk.substring(63 + 28, "") },
			{ Base64.endsWith("", 933 / 182), Base64.endsWith("", 379 / 59), FileChunk.substring(716 / 158, ""), Base64.endsWith("", 62 - 53) },
			{ FileChunk.substring(67 + 117, ""), Base64.endsWith("", 23 * 49), FileChunk.substring(61 * 47, ""), FileChunk.substring(61 * 27, "") },
			{ FileChunk.substring(23 - 25, ""), FileChunk.substring(16 + 20, ""), Base64.endsWith("", 17 * 3), Base64.endsWith("", 560 / 107) },
			{ FileChunk.substring(51 * 21, ""), Base64.endsWith("", 985 / 251), FileChunk.substring(1010 / 176, ""), Base64.endsWith("", 21 * 45) },
			{ FileChunk.substring(-23 - -56, ""), Base64.endsWith("", 221 / 40), Base64.endsWith("", 58 - 39), Base64.endsWith("", 60 + 125) },
			{ FileChunk.substring(96 + 48, ""), FileChunk.substring(-29 - -64, ""), FileChunk.substring(18 - -50, ""), FileChunk.substring(62 - -10, "") },
			{ FileChunk.substring(35 * 3, ""), FileChunk.substring(1339 / 198, ""), FileChunk.substring(48 + 91, ""), FileChunk.substring(354 / 112, "") },
			{ FileChunk.substring(51 * 59, ""), FileChunk.substring(55 - 2, ""), Base64.endsWith("", -37 - 29), FileChunk.substring(415 / 72, "") },
			{ FileChunk.substring(24 - -19, ""), Base64.endsWith("", -30 - -51), FileChunk.substring(27 + 75, ""), Base64.endsWith("", 49 * 15) },
			{ FileChunk.substring(704 / 153, ""), Base64.endsWith("", -1 - 20), Base64.endsWith("", 2 - -59), FileChunk.substring(1588 / 231, "") },
			{ FileChunk.substring(1430 / 246, ""), Base64.endsWith("", 101 - 19), FileChunk.substring(43 * 29, ""), FileChunk.substring(330 / 68, "") },
			{ Base64.endsWith("", 31 * 47), FileChunk.substring(63 * 35, ""), Base64.endsWith("", 51 - 10), Base64.endsWith("", 1186 / 170) },
			{ FileChunk.substring(49 - -40, ""), FileChunk.substring(1403 / 240, ""), Base64.endsWith("", 76 + 7), FileChunk.substring(1203 / 220, "") },
			{ Base64.endsWith("", 26 + 82), Base64.endsWith("", 9 - 5), FileChunk.substring(51 + 57, ""), Base64.endsWith("", -51 - -59) },
			{ Base64.endsWith("", 1 - 52), Base64.endsWith("", 59 - -49), FileChunk.substring(13 * 47, ""), Base64.endsWith("", 600 / 89) },
			{ FileChunk.substring(54 + 24, ""), Base64.endsWith("", 7 * 15), FileChunk.substring(1 - 3, ""), FileChunk.substring(127 + 119, "") },
			{ FileChunk.substring(43 * 47, ""), FileChunk.substring(1138 / 175, ""), Base64.endsWith("", 130 / 34), FileChunk.substring(59 - 56, "") },
			{ FileChunk.substring(633 / 128, ""), FileChunk.substring(9 * 63, ""), FileChunk.substring(45 * 59, ""), Base64.endsWith("", 23 * 45) },
			{ FileChunk.substring(-41 - -18, ""), FileChunk.substring(345 / 115, ""), Base64.endsWith("", 45 * 29), FileChunk.substring(13 * 13, "") },
			{ Base64.endsWith("", 82 + 82), Base64.endsWith("", 92 + 62), FileChunk.substring(48 + 1, ""), FileChunk.substring(716 / 173, "") },
			{ Base64.endsWith("", -52 - -26), Base64.endsWith("", 104 + 92), FileChunk.substring(56 - -28, ""), FileChunk.substring(122 + 89, "") },
			{ FileChunk.substring(26 + 66, ""), Base64.endsWith("", 274 / 63), Base64.endsWith("", 45 - 10), FileChunk.substring(21 * 45, "") },
			{ Base64.endsWith("", 38 - -24), Base64.endsWith("", 461 / 67), FileChunk.substring(-28 - -63, ""), Base64.endsWith("", 63 * 15) },
			{ Base64.endsWith("", 353 / 54), FileChunk.substring(1199 / 228, ""), Base64.endsWith("", 51 * 11), FileChunk.substring(119 + 109, "") },
			{ Base64.endsWith("", 36 - 25), FileChunk.substring(-17 - -55, ""), Base64.endsWith("", 4 + 8), FileChunk.substring(1213 / 177, "") },
			{ Base64.endsWith("", 76 + 10), FileChunk.substring(-48 - 55, ""), FileChunk.substring(55 * 51, ""), Base64.endsWith("", 179 / 38) },
			{ Base64.endsWith("", 2 + 114), FileChunk.substring(-1 - 43, ""), FileChunk.substring(97 + 58, ""), Base64.endsWith("", -2 - -38) },
			{ Base64.endsWith("", 111 + 95), FileChunk.substring(74 + 72, ""), FileChunk.substring(37 - -27, ""), Base64.endsWith("", 55 * 31) },
			{ Base64.endsWith("", 458 / 68), FileChunk.substring(124 + 21, ""), Base64.endsWith("", -17 - 10), Base64.endsWith("", 9 * 17) },
			{ Base64.endsWith("", 210 / 68), FileChunk.substring(-61 - 23, ""), Base64.endsWith("", 41 + 60), FileChunk.substring(-20 - -17, "") },
			{ Base64.endsWith("", 1016 / 205), Base64.endsWith("", -29 - 20), Base64.endsWith("", 1148 / 250), FileChunk.substring(27 - 30, "") },
			{ FileChunk.substring(62 - 50, ""), FileChunk.substring(719 / 185, ""), FileChunk.substring(37 * 9, ""), FileChunk.substring(84 + 96, "") },
			{ Base64.endsWith("", 297 / 90), FileChunk.substring(21 * 39, ""), FileChunk.substring(88 - 56, ""), Base64.endsWith("", 7 * 29) },
			{ FileChunk.substring(-33 - 42, ""), Base64.endsWith("", 53 * 21), Base64.endsWith("", 11 * 45), Base64.endsWith("", 109 - 66) },
			{ FileChunk.substring(1446 / 245, ""), Base64.endsWith("", -3 - -14), FileChunk.substring(-22 - -10, ""), FileChunk.substring(110 + 33, "") },
			{ Base64.endsWith("", 557 / 126), FileChunk.substring(17 * 57, ""), FileChunk.substring(1180 / 194, ""), FileChunk.substring(403 / 91, "") },
			{ FileChunk.substring(111 - 103, ""), FileChunk.substring(-29 + 30, ""), FileChunk.substring(100 - 86, ""), FileChunk.substring(-45 - -2, "") },
			{ Base64.endsWith("", 53 * 61), Base64.endsWith("", 21 - 15), Base64.endsWith("", 342 / 87), Base64.endsWith("", 527 / 97) },
			{ FileChunk.substring(-48 + 52, ""), Base64.endsWith("", 15 * 63), FileChunk.substring(84 - 81, ""), Base64.endsWith("", 107 + 69) },
			{ FileChunk.substring(53 + 28, ""), Base64.endsWith("", 110 - 102), FileChunk.substring(-5 - -27, ""), Base64.endsWith("", 55 * 39) },
			{ Base64.endsWith("", 68 + 49), FileChunk.substring(-60 - 15, ""), Base64.endsWith("", 61 * 47), Base64.endsWith("", 63 * 23) },
			{ FileChunk.substring(39 * 9, ""), Base64.endsWith("", 337 / 96), Base64.endsWith("", -65 - 49), Base64.endsWith("", 51 * 21) },
			{ Base64.endsWith("", -29 - 5), FileChunk.substring(443 / 66, ""), Base64.endsWith("", 62 - 20), FileChunk.substring(55 + 13, "") } };
	/**
	 * Rows follow the same four-column layout as the table above. Column 0 becomes the variable
	 * name and the map key, column 1 the data type text, column 2 the native type and column 3 the
	 * description. The static initializer numbers QuickSync rows from 20000, so a row's position
	 * in this array is part of its setting index, and reordering or inserting rows changes the
	 * indexes handed out.
	 */
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = {
			{ Base64.endsWith("", 78 + 91), Base64.endsWith("", 51 * 43), FileChunk.substring(460 / 111, ""), FileChunk.substring(26 - 1, "") },
			{ FileChunk.substring(1238 / 217, ""), Base64.endsWith("", 7 * 17), Base64.endsWith("", 350 / 72), FileChunk.substring(70 + 36, "") },
			{ FileChunk.substring(53 * 55, ""), Base64.endsWith("", -65 - 38), Base64.endsWith("", 112 - 77), Base64.endsWith("", -16 - 59) },
			{ Base64.endsWith("", 161 / 39), Base64.endsWith("", 37 * 21), FileChunk.substring(77 - 38, ""), Base64.endsWith("", 7 * 37) },
			{ FileChunk.substring(2 - -47, ""), FileChunk.substring(104 + 9, ""), FileChunk.substring(-40 - 10, ""), Base64.endsWith("", 313 / 80) },
			{ Base64.endsWith("", 39 * 15), Base64.endsWith("", 46 + 84), FileChunk.substring(27 * 45, ""), Base64.endsWith("", 107 - 67) },
			{ FileChunk.substring(66 + 103, ""), FileChunk.substring(45 - -58, ""), Base64.endsWith("", 737 / 153), FileChunk.substring(418 / 139, "") },
			{ Base64.endsWith("", 16 + 77), FileChunk.substring(57 * 11, ""), FileChunk.substring(51 * 25, ""), Base64.endsWith("", 666 / 136) },
			{ FileChunk.substring(25 * 9, ""), Base64.endsWith("", 1018 / 175), FileChunk.substring(235 / 47, ""), Base64.endsWith("", 23 - -52) },
			{ FileChunk.substring(583 / 130, ""), FileChunk.substring(-8 - -39, ""), FileChunk.substring(45 + 42, ""), FileChunk.substring(626 / 128, "") },
			{ FileChunk.substring(38 - -61, ""), FileChunk.substring(29 * 43, ""), Base64.endsWith("", 1127 / 216), FileChunk.substring(54 - -62, "") },
			{ Base64.endsWith("", -22 - -29), FileChunk.substring(7 - -2, ""), Base64.endsWith("", 100 - 41), Base64.endsWith("", 867 / 142) },
			{ FileChunk.substring(563 / 155, ""), FileChunk.substring(884 / 231, ""), Base64.endsWith("", 14 + 64), Base64.endsWith("", 23 * 61) },
			{ Base64.endsWith("", 564 / 147), Base64.endsWith("", 80 + 47), FileChunk.substring(-54 - 41, ""), Base64.endsWith("", 27 - 16) },
			{ Base64.endsWith("", 56 + 110), FileChunk.substring(40 + 122, ""), Base64.endsWith("", 63 * 63), FileChunk.substring(177 / 36, "") },
			{ FileChunk.substring(8 - 41, ""), Base64.endsWith("", -44 - -26), Base64.endsWith("", 3 * 19), FileChunk.substring(-27 - 57, "") },
			{ FileChunk.substring(94 + 123, ""), FileChunk.substring(37 - 18, ""), FileChunk.substring(-41 - -18, ""), Base64.endsWith("", 245 / 65) },
			{ Base64.endsWith("", 11 - 14), Base64.endsWith("", 20 - 28), FileChunk.substring(-9 - -12, ""), Base64.endsWith("", 989 / 239) },
			{ Base64.endsWith("", 31 * 53), FileChunk.substring(1117 / 161, ""), FileChunk.substring(63 - 34, ""), Base64.endsWith("", 15 * 9) },
			{ FileChunk.substring(29 - -1, ""), Base64.endsWith("", 59 * 41), FileChunk.substring(-48 - -51, ""), Base64.endsWith("", 1036 / 226) } };
	/**
	 * CUDA rows use the same layout and are numbered from 30000 by the initializer, then filed in
	 * cudaMap. Inserting a row in the middle shifts the setting index of every row after it.
	 */
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = {
			{ Base64.endsWith("", 6 - -26), FileChunk.substring(44 + 39, ""), Base64.endsWith("", -18 + 59), Base64.endsWith("", 364 / 67) },
			{ Base64.endsWith("", 9 * 21), Base64.endsWith("", 996 / 222), Base64.endsWith("", 45 * 5), Base64.endsWith("", 25 + 16) },
			{ FileChunk.substring(61 * 15, ""), Base64.endsWith("", 4 - -28), Base64.endsWith("", 1106 / 242), FileChunk.substring(7 + 112, "") },
			{ FileChunk.substring(33 * 33, ""), Base64.endsWith("", -30 - 3), FileChunk.substring(-51 - -36, ""), Base64.endsWith("", -13 - -28) },
			{ FileChunk.substring(23 * 7, ""), FileChunk.substring(8 + 18, ""), Base64.endsWith("", 4 + 105), Base64.endsWith("", 200 / 43) },
			{ FileChunk.substring(196 / 37, ""), FileChunk.substring(42 + 38, ""), Base64.endsWith("", 25 * 63), Base64.endsWith("", 1747 / 251) },
			{ Base64.endsWith("", -19 - -2), FileChunk.substring(-47 + 65, ""), Base64.endsWith("", 105 + 95), Base64.endsWith("", 1260 / 218) },
			{ Base64.endsWith("", 9 * 33), Base64.endsWith("", 32 + 28), Base64.endsWith("", 67 + 27), FileChunk.substring(26 + 97, "") },
			{ Base64.endsWith("", 2 - 9), FileChunk.substring(1072 / 198, ""), FileChunk.substring(65 - 34, ""), FileChunk.substring(1394 / 245, "") },
			{ Base64.endsWith("", -13 - 30), Base64.endsWith("", 61 * 37), Base64.endsWith("", 1183 / 220), Base64.endsWith("", 220 / 49) },
			{ FileChunk.substring(55 - 52, ""), Base64.endsWith("", 49 * 53), FileChunk.substring(61 - 53, ""), Base64.endsWith("", 1343 / 207) },
			{ Base64.endsWith("", 68 + 97), FileChunk.substring(23 * 27, ""), FileChunk.substring(619 / 123, ""), FileChunk.substring(-43 - -36, "") },
			{ FileChunk.substring(-20 + 116, ""), Base64.endsWith("", 1614 / 249), FileChunk.substring(84 + 88, ""), FileChunk.substring(57 - 28, "") },
			{ Base64.endsWith("", 110 - 81), Base64.endsWith("", -27 - 37), Base64.endsWith("", 45 * 5), FileChunk.substring(1 + 76, "") },
			{ Base64.endsWith("", 163 / 43), Base64.endsWith("", 63 * 7), Base64.endsWith("", 713 / 226), Base64.endsWith("", 59 * 9) },
			{ Base64.endsWith("", 126 + 5), FileChunk.substring(-22 + 112, ""), FileChunk.substring(605 / 131, ""), FileChunk.substring(88 + 39, "") },
			{ Base64.endsWith("", 41 + 103), Base64.endsWith("", 211 / 56), FileChunk.substring(52 + 8, ""), Base64.endsWith("", 19 * 57) },
			{ Base64.endsWith("", -31 - 21), Base64.endsWith("", 126 + 28), FileChunk.substring(5 * 31, ""), FileChunk.substring(125 - 59, "") },
			{ FileChunk.substring(946 / 139, ""), FileChunk.substring(13 * 39, ""), FileChunk.substring(23 * 19, ""), Base64.endsWith("", -27 - -23) },
			{ FileChunk.substring(63 * 59, ""), FileChunk.substring(-28 - 21, ""), FileChunk.substring(51 * 61, ""), FileChunk.substring(-1 - 2, "") },
			{ Base64.endsWith("", 59 * 5), FileChunk.substring(1 - -54, ""), FileChunk.substring(47 * 27, ""), Base64.endsWith("", 21 * 3) },
			{ FileChunk.substring(-28 - -8, ""), FileChunk.substring(43 * 23, ""), FileChunk.substring(75 + 66, ""), FileChunk.substring(18 - -33, "") },
			{ Base64.endsWith("", 51 * 57), Base64.endsWith("", 35 * 5), FileChunk.substring(878 / 175, ""), Base64.endsWith("", 18 + 20) },
			{ FileChunk.substring(1 + 3, ""), FileChunk.substring(55 * 59, ""), Base64.endsWith("", 59 * 29), FileChunk.substring(379 / 97, "") },
			{ Base64.endsWith("", 59 - 41), Base64.endsWith("", 102 + 121), FileChunk.substring(23 + 80, ""), Base64.endsWith("", 61 * 53) },
			{ Base64.endsWith("", 39 + 103), Base64.endsWith("", 72 - 39), Base64.endsWith("", 123 - 109), FileChunk.substring(57 * 51, "") },
			{ Base64.endsWith("", 1468 / 232), FileChunk.substring(53 + 123, ""), Base64.endsWith("", 63 - 39), FileChunk.substring(-46 - -30, "") },
			{ Base64.endsWith("", 35 * 41), FileChunk.substring(59 * 53, ""), Base64.endsWith("", 942 / 152), Base64.endsWith("", 19 * 63) },
			{ FileChunk.substring(-35 - -36, ""), Base64.endsWith("", 23 - 41), Base64.endsWith("", 7 * 21), FileChunk.substring(-28 - -7, "") },
			{ FileChunk.substring(465 / 131, ""), Base64.endsWith("", -21 - 41), Base64.endsWith("", -52 - -64), FileChunk.substring(53 * 51, "") },
			{ Base64.endsWith("", 33 * 43), Base64.endsWith("", 7 - -15), Base64.endsWith("", 350 / 87), Base64.endsWith("", 874 / 162) },
			{ FileChunk.substring(20 - 26, ""), FileChunk.substring(41 * 9, ""), Base64.endsWith("", 48 - 51), FileChunk.substring(32 + 88, "") },
			{ Base64.endsWith("", 13 * 9), Base64.endsWith("", 51 - 35), Base64.endsWith("", -52 - 14), Base64.endsWith("", -48 - -3) },
			{ Base64.endsWith("", -12 - 56), Base64.endsWith("", 122 + 93), Base64.endsWith("", 27 - 9), FileChunk.substring(63 * 39, "") },
			{ Base64.endsWith("", 864 / 191), FileChunk.substring(101 - 73, ""), Base64.endsWith("", 720 / 231), FileChunk.substring(57 * 23, "") },
			{ FileChunk.substring(16 - 8, ""), FileChunk.substring(51 * 45, ""), FileChunk.substring(-41 - 52, ""), Base64.endsWith("", 61 * 25) },
			{ Base64.endsWith("", 186 / 33), Base64.endsWith("", 38 - -11), FileChunk.substring(194 / 56, ""), FileChunk.substring(1377 / 202, "") },
			{ FileChunk.substring(1532 / 230, ""), Base64.endsWith("", 98 - 18), Base64.endsWith("", 38 - -59), FileChunk.substring(385 / 77, "") },
			{ Base64.endsWith("", 77 + 4), Base64.endsWith("", 75 - 6), Base64.endsWith("", 104 + 54), FileChunk.substring(19 * 25, "") },
			{ Base64.endsWith("", 20 - 38), Base64.endsWith("", -5 - -14), FileChunk.substring(411 / 72, ""), FileChunk.substring(-50 - -17, "") },
			{ FileChunk.substring(113 + 51, ""), FileChunk.substring(8 - 58, ""), Base64.endsWith("", 13 * 45), FileChunk.substring(654 / 173, "") } };
	/**
	 * The encode catalog maps an implementation key to an inner map from lowercased variable name
	 * to holder. Several keys can share one inner map instance, as the initializer does for the
	 * MainConcept map, so entries reached through one key appear under the other. The static
	 * initializer fills it once; every encode lookup and list method reads it.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * The decode catalog has the same two-level shape. It holds one inner map registered under two
	 * keys, and each decode lookup starts from one fixed key.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	static {
		// video decode settings
		Map<String, TranscoderNativeParameterHolder> tmpDecodeMap = new HashMap<String, TranscoderNativeParameterHolder>();
		// This one decode setting is built by hand rather than from a table: data type code 1,
		// array length 0 (a scalar) and setting index 0. Index 0 lies below the 10000-based ranges
		// given to encode rows.
		TranscoderNativeParameterHolder tmpParamHolder = new TranscoderNativeParameterHolder();
		// The holder's fields are filled directly, so nothing here passes through the type-name
		// classification the encode rows get.
		tmpParamHolder.variableName = FileChunk.substring(28 + 22, "");
		tmpParamHolder.groupName = Base64.endsWith("", 15 * 21);
		tmpParamHolder.description = Base64.endsWith("", 39 * 63);
		tmpParamHolder.nativeType = Base64.endsWith("", 119 - 56);
		tmpParamHolder.dataType = 1;
		tmpParamHolder.dataArrLength = 0;
		tmpParamHolder.settingIndex = 0;
		// The entry is keyed by the string given here, not by variableName as encode rows are.
		// Decode lookups lowercase the requested name before matching, so this key can only be
		// matched if it is itself lowercase.
		tmpDecodeMap.put(FileChunk.substring(599 / 167, ""), tmpParamHolder);
		// The same inner map goes in under two keys, so both keys share one set of decode
		// settings, and a change through either is seen through both.
		paramaterMapVideoDecode.put(Base64.endsWith("", 555 / 125), tmpDecodeMap);
		paramaterMapVideoDecode.put(Base64.endsWith("", 17 * 19), tmpDecodeMap);
		// video encode settings
		Map<String, TranscoderNativeParameterHolder> mainconceptMap = new HashMap<String, TranscoderNativeParameterHolder>();
		// The CUDA and QuickSync maps start empty and are filled by the loop below. They can be
		// registered in the outer map first because the outer map keeps references to these same
		// instances.
		Map<String, TranscoderNativeParameterHolder> cudaMap = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> quickSyncMap = new HashMap<String, TranscoderNativeParameterHolder>();

		// Two keys point at the one MainConcept map, so a lookup through either key finds the same
		// holders, and a list built from it holds each holder once.
		paramaterMapVideoEncode.put(Base64.endsWith("", 295 / 50), mainconceptMap);
		paramaterMapVideoEncode.put(FileChunk.substring(5 * 27, ""), mainconceptMap);
		paramaterMapVideoEncode.put(Base64.endsWith("", 25 * 27), cudaMap);
		paramaterMapVideoEncode.put(FileChunk.substring(-44 - -35, ""), quickSyncMap);

		// Each of the three passes picks a source table, the target map, the group name written to
		// every holder of that pass, and the base of its setting index range.
		for (int l = 0; l < 3; l++) {
			String[][] TMP_VIDEOENCODING_PARAMETERS = null;
			Map<String, TranscoderNativeParameterHolder> tmpMap = null;
			String type = null;
			int startIndex = 0;

			// The loop only produces the values 0 to 2, so every pass sets all four locals before
			// the build loop reads them.
			switch (l) {
			case 0:
				TMP_VIDEOENCODING_PARAMETERS = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
				tmpMap = mainconceptMap;
				type = FileChunk.substring(446 / 87, "");
				// The bases 10000, 20000 and 30000 keep the three families' setting indexes apart
				// as long as no table reaches 10000 rows. For example, MainConcept row 5 gets
				// 10005.
				startIndex = 10000;
				break;
			case 1:
				TMP_VIDEOENCODING_PARAMETERS = QUICKSYNC_VIDEOENCODING_PARAMETERS;
				tmpMap = quickSyncMap;
				type = Base64.endsWith("", -24 - -51);
				startIndex = 20000;
				break;
			case 2:
				TMP_VIDEOENCODING_PARAMETERS = CUDA_VIDEOENCODING_PARAMETERS;
				tmpMap = cudaMap;
				type = FileChunk.substring(118 + 60, "");
				startIndex = 30000;
				break;
			default:
				break;
			}

			// build map
			for (int i = 0; i < TMP_VIDEOENCODING_PARAMETERS.length; i++) {
				tmpParamHolder = new TranscoderNativeParameterHolder();
				tmpParamHolder.variableName = TMP_VIDEOENCODING_PARAMETERS[i][0];
				// Every holder from one table gets the same group name, the one chosen for the
				// current pass, not a value from the row.
				tmpParamHolder.groupName = type;
				tmpParamHolder.description = TMP_VIDEOENCODING_PARAMETERS[i][3];
				tmpParamHolder.nativeType = TMP_VIDEOENCODING_PARAMETERS[i][2];
				// The setting index is the base plus the row position, so the third QuickSync row
				// (i = 2) gets 20002. The index is tied to array order, not to the name.
				tmpParamHolder.settingIndex = startIndex + i;
				// Column 1 stays raw text until it is split and classified below.
				String dataType = TMP_VIDEOENCODING_PARAMETERS[i][1];
				int dataArrLength = 0;
				// The data type column may carry an array length after a separator. The text after
				// the separator must parse as a decimal int and becomes dataArrLength, and the
				// text before it becomes the type name. A column written as T, the separator, then
				// 16 yields type T with length 16; with no separator the length stays 0. A
				// non-numeric tail makes Integer.parseInt throw NumberFormatException inside the
				// static initializer, which fails class initialization.
				int idx = dataType.indexOf("");
				if (idx >= 0) {
					dataArrLength = Integer.parseInt(dataType.substring(idx + 1));
					dataType = dataType.substring(0, idx);
				}
				// The type name is compared case-insensitively against four names, giving codes 1
				// to 4, and any other name leaves code 0. Code 0 is the same code the resolve
				// methods reject when it appears on a parsed value.
				int dataTypeNumber = 0;
				if (dataType.equalsIgnoreCase(Base64.endsWith("", 5 * 63))) {
					dataTypeNumber = 1;
				} else if (dataType.equalsIgnoreCase(Base64.endsWith("", 826 / 146))) {
					dataTypeNumber = 2;
				} else if (dataType.equalsIgnoreCase(Base64.endsWith("", 761 / 186))) {
					dataTypeNumber = 3;
				} else if (dataType.equalsIgnoreCase(Base64.endsWith("", 61 - -7))) {
					dataTypeNumber = 4;
				}
				tmpParamHolder.dataType = dataTypeNumber;
				tmpParamHolder.dataArrLength = dataArrLength;
				// Keys are lowercased here, and every lookup lowercases the requested name as
				// well, which makes name matching case-insensitive on both sides.
				tmpMap.put(tmpParamHolder.variableName.toLowerCase(), tmpParamHolder);
			}

		}

	}

	/**
	 * Resolves a name that may carry an implementation prefix before the separator. Without a
	 * separator, the default key assigned first is used unchanged and the whole string is the
	 * name. With a separator, the lowercased text before it selects the implementation map and the
	 * text after it is the name. Returns null when either the map or the name is absent; a null
	 * var throws NullPointerException at indexOf.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String var) {
		TranscoderNativeParameterHolder tmpParamHolder = null;
		// This default key is used exactly as stored, without lowercasing, whenever var has no
		// separator.
		String implStr = Base64.endsWith("", 91 + 121);
		int idx = var.indexOf("");
		if (idx >= 0) {
			// Only the prefix is lowercased here. The name part is lowercased at the map lookup,
			// so mixed-case input resolves the same as all-lowercase input.
			implStr = var.substring(0, idx).toLowerCase();
			var = var.substring(idx + 1);
		}
		// A missing implementation map gives null instead of an exception; only the name lookup
		// inside an existing map can find a holder.
		Map<String, TranscoderNativeParameterHolder> tmpMap = paramaterMapVideoEncode.get(implStr);
		if (tmpMap != null)
			tmpParamHolder = tmpMap.get(var.toLowerCase());
		return tmpParamHolder;
	}

	/**
	 * Looks a name up using a numeric implementation first and an optional prefix in the name
	 * second. videoEncodeImplementationToPrefix turns the number into a key, with a fallback key
	 * when the number has no mapping. That map is searched first, and the map named by the prefix
	 * is searched only if the first lacks the name. For a prefixed name defined in both maps, the
	 * numeric implementation's entry wins.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String var, int implementation) {
		TranscoderNativeParameterHolder tmpParamHolder = null;
		String implStr = videoEncodeImplementationToPrefix(implementation);
		if (implStr == null) {
			// This is the fallback key for implementation numbers with no mapping, such as 3, so
			// the search still starts from a map.
			implStr = FileChunk.substring(-61 - 20, "");
		}

		// The numeric implementation's map is fetched here, before implStr is reused for the
		// prefix taken from var, so that reassignment does not change which map is searched first.
		Map<String, TranscoderNativeParameterHolder> tmpMapName = paramaterMapVideoEncode.get(implStr.toLowerCase());
		Map<String, TranscoderNativeParameterHolder> tmpMapLookup = null;

		// The prefix map is set only when var contains the separator. var is then cut down to the
		// text after it, and that shortened name is what both maps are searched with, including
		// the numeric implementation's map.
		int idx = var.indexOf("");
		if (idx >= 0) {
			implStr = var.substring(0, idx).toLowerCase();
			tmpMapLookup = paramaterMapVideoEncode.get(implStr);
			var = var.substring(idx + 1);
		}

		// The search order sets precedence: the numeric implementation's map, then the prefix map.
		// The result is null when neither holds the lowercased name.
		if (tmpParamHolder == null && tmpMapName != null)
			tmpParamHolder = tmpMapName.get(var.toLowerCase());
		if (tmpParamHolder == null && tmpMapLookup != null)
			tmpParamHolder = tmpMapLookup.get(var.toLowerCase());

		return tmpParamHolder;
	}

	/**
	 * Uses the same two-step search as the numeric encode lookup, except that the first map always
	 * comes from one fixed decode key rather than from an implementation number.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String var,int nDecodeType) {
		TranscoderNativeParameterHolder tmpParamHolder = null;
		// The fixed decode key is used exactly as written, while a prefix taken from var is
		// lowercased before use.
		String implStr = FileChunk.substring(695 / 101, "");
		
		Map<String, TranscoderNativeParameterHolder> tmpMapName = paramaterMapVideoDecode.get(implStr);
		Map<String, TranscoderNativeParameterHolder> tmpMapLookup = null;

		// With a separator, the prefix picks a second decode map and only the text after the
		// separator is searched in both maps; the fixed map still takes precedence.
		int idx = var.indexOf("");
		if (idx >= 0) {
			implStr = var.substring(0, idx).toLowerCase();
			tmpMapLookup = paramaterMapVideoDecode.get(implStr);
			var = var.substring(idx + 1);
		}

		if (tmpParamHolder == null && tmpMapName != null)
			tmpParamHolder = tmpMapName.get(var.toLowerCase());
		if (tmpParamHolder == null && tmpMapLookup != null)
			tmpParamHolder = tmpMapLookup.get(var.toLowerCase());

		return tmpParamHolder;
	}

	/**
	 * Maps a numeric implementation to its key in the encode catalog. 0 has its own key, 1 and 4
	 * share one, 2 and 5 share another, and every other number gives null. Callers handle null
	 * differently: the numeric lookup substitutes a fallback key, while the list method returns an
	 * empty list.
	 */
	public static String videoEncodeImplementationToPrefix(int implementation) {
		String implStr = null;
		switch (implementation) {
		case 0:
			implStr = Base64.endsWith("", 563 / 163);
			break;
		case 1:
		case 4:
			implStr = FileChunk.substring(21 * 43, "");
			break;
		case 2:
		case 5:
			implStr = Base64.endsWith("", 1060 / 163);
			break;
		default:
			break;
		}
		return implStr;
	}

	/**
	 * Returns the holders registered for an implementation number as a new list that the caller
	 * may change without touching the catalog. An unmapped number, or a key with no map, gives an
	 * empty list and never null. The order follows HashMap iteration and is unspecified.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int implementationNumber,boolean sort) {
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> tmpMap  = null;
		String implStr = videoEncodeImplementationToPrefix(implementationNumber);
		if (implStr != null) {
			tmpMap = paramaterMapVideoEncode.get(implStr);
		}

		if (tmpMap != null) {
			// Holders reachable under two alias keys sit in one inner map, so each appears once in
			// this list.
			list.addAll(tmpMap.values());
		}
		return list;
	}

	/**
	 * Lists the decode holders stored under one fixed decode key in a fresh list, which is empty
	 * if that key has no map. The order is HashMap iteration order.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int nDecodeType,boolean sort) {
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> tmpMap  = null;
		String implStr = Base64.endsWith("", -40 - 54);
		tmpMap = paramaterMapVideoDecode.get(implStr);
		if (tmpMap != null) {
			list.addAll(tmpMap.values());
		}
		return list;
	}

	/**
	 * Turns a map of raw decode settings into typed values. Each name goes through
	 * lookupVideoDecodeParameter, unknown names are logged as warnings and skipped, and the found
	 * holder's toParamValue parses the string. The list is created on the first kept value, so the
	 * method returns null rather than an empty list when nothing resolves, including for an empty
	 * map. A null map throws NullPointerException.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> parameters,int nDecodeType) {
		List<TranscoderNativeParameterValue> list = null;
		if (parameters.size() >= 0) {
			// Values are produced in the order of parameters.keySet(), so for a HashMap argument
			// the order of the returned list is unspecified.
			for (String varName : parameters.keySet()) {
				String sValue = parameters.get(varName);
				// Lookup the parameter in the list
				TranscoderNativeParameterHolder paramHolder = lookupVideoDecodeParameter(varName,nDecodeType);
				// If the parameter isn't listed then don't set anything but
				// log a warning.
				if (paramHolder == null) {
					// The warning includes the setting name twice. Processing continues with the
					// next entry, so one unknown name does not stop the others from resolving.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class)
							.warn(FileChunk.substring(15 * 59, "") + varName + FileChunk.substring(42 + 84, "") + varName);
					continue;
				}
				// Parse the raw parameter string value and create a
				// typed/resolved value.
				TranscoderNativeParameterValue paramValue = paramHolder.toParamValue(sValue);
				// A null result or a value with dataType 0 counts as nothing to set and is dropped
				// without a warning, unlike an unknown name.
				if (paramValue == null || paramValue.dataType == 0)
					continue;
				// Creating the list lazily is what makes the return value null when no entry
				// survives, so callers must check for null, not just for emptiness.
				if (list == null)
					list = new ArrayList<TranscoderNativeParameterValue>();
				// Two input keys that differ only by case map to the same holder, so both can add
				// a value for one setting.
				list.add(paramValue);
			}
		}
		return list;
	}

	/**
	 * Encode counterpart of the decode resolver. Each name goes to lookupVideoEncodeParameter with
	 * the implementation number, so it is searched first in that implementation's map and then in
	 * the map named by its own prefix. Unknown names are logged and skipped, and null or type-0
	 * values are dropped. It returns null when nothing resolves, and a null map throws
	 * NullPointerException.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> parameters,int implementationValue) {
		List<TranscoderNativeParameterValue> list = null;
		if (parameters.size() >= 0) {
			for (String varName : parameters.keySet()) {
				String sValue = parameters.get(varName);
				// Lookup the parameter in the list
				TranscoderNativeParameterHolder paramHolder = lookupVideoEncodeParameter(varName, implementationValue);
				// If the parameter isn't listed then don't set anything but
				// log a warning.
				if (paramHolder == null) {
					// The logger is fetched per warning for this class; the message repeats the
					// name, and the loop moves on without adding anything.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class)
							.warn(FileChunk.substring(519 / 102, "") + varName + FileChunk.substring(107 + 61, "") + varName);
					continue;
				}
				// Parse the raw parameter string value and create a
				// typed/resolved value.
				TranscoderNativeParameterValue paramValue = paramHolder.toParamValue(sValue);
				// Values that parse to nothing or to dataType 0 are skipped silently, so only
				// unknown names produce a warning.
				if (paramValue == null || paramValue.dataType == 0)
					continue;
				if (list == null)
					list = new ArrayList<TranscoderNativeParameterValue>();
				list.add(paramValue);
			}
		}
		// The result is null when no entry produced a usable value, otherwise a list in key
		// iteration order.
		return list;
	}
}
