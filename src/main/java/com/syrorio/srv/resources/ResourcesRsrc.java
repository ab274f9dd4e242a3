/*
 * Turns named int keys into strings by handing each key to one shared AgoRsrcMgr that the class
 * builds on first use. A caller passes one of the constants below to getString, which asks getIC
 * for the manager and forwards the same number to the manager's own getString. The manager lives
 * in the one static field, which getIC fills at most once under the class lock and then hands back
 * on every later call, so no setup call is needed before the first lookup. The keys are
 * compile-time int constants numbered 0 to 790 in declaration order.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Holds only static members: the int keys, one cached manager and two static methods. No
 * constructor is declared, so Java supplies a public no-argument one, but an instance made with it
 * carries no state of its own. Members are reached through the class name; for example
 * ResourcesRsrc.getString(ResourcesRsrc.ACCESS_DENIED) passes the number 1 to the manager.
 */
public class ResourcesRsrc
{
	/**
	 * Every key here is a static final int set from a literal, so it is a compile-time constant
	 * and the Java compiler copies the number into each class that reads it. A changed value
	 * therefore reaches a caller only after that caller is recompiled; until then it keeps passing
	 * the old number. The values run from 0 upward in steps of one with no gaps or repeats, so
	 * each key's value equals its position in the list counting from zero. This first key is 0,
	 * which getString forwards like any other.
	 */
	public static final int GENERAL_SERVER_ERROR = 0;
	/**
	 * Keys 1 through 14 are the names ending in _ACCESS_DENIED. Values 1 to 6 have no prefix, and
	 * values 7 to 14 carry the RESOURCE_, CONTAINER_ and ROOT_ prefixes;
	 * RESOURCE_READ_ACCESS_DENIED is 7, while READ_ACCESS_DENIED is 2. Names that differ only by a
	 * prefix are different numbers, so picking the wrong one sends a different key to getString.
	 */
	public static final int ACCESS_DENIED = 1;
	public static final int READ_ACCESS_DENIED = 2;
	public static final int WRITE_ACCESS_DENIED = 3;
	public static final int PROTECT_ACCESS_DENIED = 4;
	public static final int SELECT_ACCESS_DENIED = 5;
	public static final int EXECUTE_ACCESS_DENIED = 6;
	public static final int RESOURCE_READ_ACCESS_DENIED = 7;
	public static final int CONTAINER_READ_ACCESS_DENIED = 8;
	public static final int ROOT_READ_ACCESS_DENIED = 9;
	public static final int RESOURCE_WRITE_ACCESS_DENIED = 10;
	public static final int CONTAINER_WRITE_ACCESS_DENIED = 11;
	public static final int RESOURCE_PROTECT_ACCESS_DENIED = 12;
	public static final int RESOURCE_SELECT_ACCESS_DENIED = 13;
	public static final int RESOURCE_EXECUTE_ACCESS_DENIED = 14;
	/**
	 * Keys 15 through 20 share the RESOURCE_ prefix and end in REQUEST or ERROR. They sit right
	 * after the access-denied run, so RESOURCE_ACCESS_ERROR_INVALID_REQUEST is 15, one above
	 * RESOURCE_EXECUTE_ACCESS_DENIED at 14.
	 */
	public static final int RESOURCE_ACCESS_ERROR_INVALID_REQUEST = 15;
	public static final int RESOURCE_LOOKUP_ERROR = 16;
	public static final int RESOURCE_NAME_LOOKUP_ERROR = 17;
	public static final int RESOURCE_IO_ERROR = 18;
	public static final int RESOURCE_SQL_ERROR = 19;
	public static final int RESOURCE_GENERAL_ERROR = 20;
	public static final int INVALID_URL_REQUEST = 21;
	public static final int ADMIN_ACCESS_DENIED = 22;
	public static final int ADMIN_ACCESS_CHECK_ERROR = 23;
	public static final int INVALID_REALM_REQUEST = 24;
	public static final int ENUMERATE_REALM_ERROR = 25;
	/**
	 * Keys 26 through 33 start with USER or end in USERS_ERROR/USERGROUPS_ERROR, and keys 34
	 * through 43 do the same for GROUP. The two runs are not laid out the same way:
	 * USER_INFO_ERROR is 31 and GROUP_INFO_ERROR is 39, a distance of 8, while the GROUP run adds
	 * GROUP_ADD_USER_ERROR and GROUP_DELETE_USER_ERROR. Code that tries to reach a GROUP key by
	 * adding a fixed offset to a USER key would land on the wrong number.
	 */
	public static final int USER_NOT_FOUND_ERROR = 26;
	public static final int USER_ALREADY_EXISTS = 27;
	public static final int USER_ADD_FAILED = 28;
	public static final int USER_DELETE_FAILED = 29;
	public static final int USER_UPDATE_ERROR = 30;
	public static final int USER_INFO_ERROR = 31;
	public static final int ENUMERATE_USERS_ERROR = 32;
	public static final int ENUMERATE_USERGROUPS_ERROR = 33;
	public static final int GROUP_NOT_FOUND_ERROR = 34;
	public static final int GROUP_ALREADY_EXISTS = 35;
	public static final int GROUP_ADD_FAILED = 36;
	public static final int GROUP_DELETE_FAILED = 37;
	public static final int GROUP_UPDATE_ERROR = 38;
	public static final int GROUP_INFO_ERROR = 39;
	public static final int GROUP_ADD_USER_ERROR = 40;
	public static final int GROUP_DELETE_USER_ERROR = 41;
	public static final int ENUMERATE_GROUPS_ERROR = 42;
	public static final int ENUMERATE_GROUPUSERS_ERROR = 43;
	/**
	 * The two PRINCIPAL_ keys are 44 and 45. They close the block of user and group keys that
	 * started at 26.
	 */
	public static final int PRINCIPAL_NOT_FOUND_ERROR = 44;
	public static final int PRINCIPAL_UPDATE_ERROR = 45;
	public static final int JNDI_LOAD_ERROR = 46;
	public static final int MISSING_QUERY_STRING = 47;
	public static final int MISSING_ACTION_STRING = 48;
	public static final int INVALID_ACTION_STRING = 49;
	public static final int INVALID_UPDATE_REQUEST = 50;
	public static final int MISSING_NAME_STRING = 51;
	public static final int MISSING_DATABASE_NAME = 52;
	public static final int META_DATA_ERROR = 53;
	public static final int URL_DECODE_ERROR = 54;
	public static final int META_DATA_OR_URL_IO_ERROR = 55;
	/**
	 * Keys 56 through 59 contain LOCKSMITH. NOT_A_LOCKSMITH is 57, and the two _MOD_DELETE_DENIED
	 * keys follow at 58 and 59.
	 */
	public static final int SET_LOCKSMITH_DISABLED = 56;
	public static final int NOT_A_LOCKSMITH = 57;
	public static final int LOCKSMITH_MOD_DELETE_DENIED = 58;
	public static final int LOCKSMITH_GROUP_MOD_DELETE_DENIED = 59;
	public static final int NT_DOMAIN_ERROR = 60;
	/**
	 * Keys 61 through 65 are the SECURITY_DRILL_ names. SECURITY_DRILL_LIST_ITEM at 63 is the only
	 * one in this run whose name does not end in ERROR.
	 */
	public static final int SECURITY_DRILL_DESCENDENT_ERROR = 61;
	public static final int SECURITY_DRILL_HEAD_ERROR = 62;
	public static final int SECURITY_DRILL_LIST_ITEM = 63;
	public static final int SECURITY_DRILL_TRAIL_ERROR = 64;
	public static final int SECURITY_DRILL_EXCEPTION_ERROR = 65;
	public static final int NO_CLIENT_CERTIFICATE = 66;
	public static final int CLIENT_CERTIFICATE_EXPORT_ERROR = 67;
	public static final int INVALID_IDENTITY = 68;
	/**
	 * From here the names switch to mixed case. Keys 69 through 77 start with ErrorLogResource and
	 * keys 78 through 82 start with HTTPResource. Another HTTPResource key,
	 * HTTPResourceMethodNotAllowed, sits far below at 651, and HTTPResourceLookupNotFound2 at 735.
	 * Grouping by name prefix therefore does not give one contiguous number range.
	 */
	public static final int ErrorLogResourceTitle = 69;
	public static final int ErrorLogResourceHead1 = 70;
	public static final int ErrorLogResourceExceptionInfo = 71;
	public static final int ErrorLogResourceStackTrace = 72;
	public static final int ErrorLogResourceHTMLAnchor = 73;
	public static final int ErrorLogResourceNotTempDir = 74;
	public static final int ErrorLogResourceEx = 75;
	public static final int ErrorLogResourceRequestInfo = 76;
	public static final int ErrorLogResourceReplyTitle = 77;
	/**
	 * HTTPResourceLookupNotFound is 78. Its similarly named partner HTTPResourceLookupNotFound2 is
	 * 735, so the trailing 2 in the name is not an offset from this value.
	 */
	public static final int HTTPResourceLookupNotFound = 78;
	public static final int HTTPResourceLookupEx = 79;
	public static final int HTTPResourceMethodNotImplemented = 80;
	public static final int HTTPResourceStreamMetaErr = 81;
	public static final int HTTPResourceDecodeURL = 82;
	/**
	 * The 54 AgDirectoryResource keys take values 83 through 136. The numeric suffix in a name is
	 * not its value and skips numbers while the values do not. For example, AgDirectoryResource1,
	 * 2 and 3 take 83, 84 and 85, so AgDirectoryResource5 gets 86 because there is no suffix 4.
	 * AgDirectoryResource100 ends the run at 136.
	 */
	public static final int AgDirectoryResource1 = 83;
	public static final int AgDirectoryResource2 = 84;
	public static final int AgDirectoryResource3 = 85;
	public static final int AgDirectoryResource5 = 86;
	public static final int AgDirectoryResource7 = 87;
	public static final int AgDirectoryResource20 = 88;
	public static final int AgDirectoryResource21 = 89;
	public static final int AgDirectoryResource22 = 90;
	public static final int AgDirectoryResource23 = 91;
	public static final int AgDirectoryResource24 = 92;
	public static final int AgDirectoryResource25 = 93;
	public static final int AgDirectoryResource26 = 94;
	public static final int AgDirectoryResource27 = 95;
	public static final int AgDirectoryResource28 = 96;
	public static final int AgDirectoryResource30 = 97;
	public static final int AgDirectoryResource36 = 98;
	public static final int AgDirectoryResource40 = 99;
	public static final int AgDirectoryResource41 = 100;
	public static final int AgDirectoryResource48 = 101;
	public static final int AgDirectoryResource49 = 102;
	public static final int AgDirectoryResource50 = 103;
	public static final int AgDirectoryResource52 = 104;
	public static final int AgDirectoryResource54 = 105;
	public static final int AgDirectoryResource56 = 106;
	public static final int AgDirectoryResource58 = 107;
	public static final int AgDirectoryResource60 = 108;
	public static final int AgDirectoryResource61 = 109;
	public static final int AgDirectoryResource62 = 110;
	public static final int AgDirectoryResource65 = 111;
	public static final int AgDirectoryResource66 = 112;
	public static final int AgDirectoryResource67 = 113;
	public static final int AgDirectoryResource68 = 114;
	public static final int AgDirectoryResource69 = 115;
	public static final int AgDirectoryResource70 = 116;
	public static final int AgDirectoryResource71 = 117;
	public static final int AgDirectoryResource72 = 118;
	public static final int AgDirectoryResource73 = 119;
	public static final int AgDirectoryResource83 = 120;
	public static final int AgDirectoryResource84 = 121;
	public static final int AgDirectoryResource85 = 122;
	public static final int AgDirectoryResource86 = 123;
	public static final int AgDirectoryResource87 = 124;
	public static final int AgDirectoryResource88 = 125;
	public static final int AgDirectoryResource89 = 126;
	public static final int AgDirectoryResource90 = 127;
	public static final int AgDirectoryResource92 = 128;
	public static final int AgDirectoryResource93 = 129;
	public static final int AgDirectoryResource94 = 130;
	public static final int AgDirectoryResource95 = 131;
	public static final int AgDirectoryResource96 = 132;
	public static final int AgDirectoryResource97 = 133;
	public static final int AgDirectoryResource98 = 134;
	public static final int AgDirectoryResource99 = 135;
	public static final int AgDirectoryResource100 = 136;
	/**
	 * AgDynamicPageResource1 is a single key with value 137, placed between the directory run
	 * ending at 136 and the file run starting at 138.
	 */
	public static final int AgDynamicPageResource1 = 137;
	/**
	 * Sixty AgFileResource keys take values 138 through 197, with suffixes from 1 to 79 and many
	 * skipped. A sixty-first member, AgFileResource80, is declared much later with value 558, so
	 * scanning 138 to 197 does not find every AgFileResource key.
	 */
	public static final int AgFileResource1 = 138;
	public static final int AgFileResource2 = 139;
	public static final int AgFileResource3 = 140;
	public static final int AgFileResource5 = 141;
	public static final int AgFileResource7 = 142;
	public static final int AgFileResource9 = 143;
	public static final int AgFileResource11 = 144;
	public static final int AgFileResource13 = 145;
	public static final int AgFileResource15 = 146;
	public static final int AgFileResource17 = 147;
	public static final int AgFileResource19 = 148;
	public static final int AgFileResource21 = 149;
	public static final int AgFileResource23 = 150;
	public static final int AgFileResource24 = 151;
	public static final int AgFileResource25 = 152;
	public static final int AgFileResource26 = 153;
	/**
	 * Suffixes jump here from 26 to 29: AgFileResource26 is 153 and AgFileResource29 is 154, so
	 * the value still climbs by one while the suffix climbs by three.
	 */
	public static final int AgFileResource29 = 154;
	public static final int AgFileResource30 = 155;
	public static final int AgFileResource31 = 156;
	public static final int AgFileResource32 = 157;
	public static final int AgFileResource33 = 158;
	public static final int AgFileResource34 = 159;
	public static final int AgFileResource35 = 160;
	public static final int AgFileResource36 = 161;
	public static final int AgFileResource37 = 162;
	public static final int AgFileResource40 = 163;
	public static final int AgFileResource41 = 164;
	public static final int AgFileResource42 = 165;
	public static final int AgFileResource43 = 166;
	public static final int AgFileResource44 = 167;
	public static final int AgFileResource45 = 168;
	public static final int AgFileResource46 = 169;
	public static final int AgFileResource47 = 170;
	public static final int AgFileResource48 = 171;
	public static final int AgFileResource49 = 172;
	public static final int AgFileResource50 = 173;
	public static final int AgFileResource51 = 174;
	public static final int AgFileResource52 = 175;
	public static final int AgFileResource53 = 176;
	public static final int AgFileResource54 = 177;
	public static final int AgFileResource55 = 178;
	public static final int AgFileResource56 = 179;
	public static final int AgFileResource57 = 180;
	public static final int AgFileResource58 = 181;
	public static final int AgFileResource59 = 182;
	public static final int AgFileResource60 = 183;
	public static final int AgFileResource61 = 184;
	public static final int AgFileResource62 = 185;
	public static final int AgFileResource63 = 186;
	/**
	 * AgFileResource65 is 187 and AgFileResource67 is 188. Between AgFileResource63 at 186 and
	 * AgFileResource79 at 197 the suffixes skip 64, 66 and 70 to 72, but the values do not.
	 */
	public static final int AgFileResource65 = 187;
	public static final int AgFileResource67 = 188;
	public static final int AgFileResource68 = 189;
	public static final int AgFileResource69 = 190;
	public static final int AgFileResource73 = 191;
	public static final int AgFileResource74 = 192;
	public static final int AgFileResource75 = 193;
	public static final int AgFileResource76 = 194;
	public static final int AgFileResource77 = 195;
	public static final int AgFileResource78 = 196;
	public static final int AgFileResource79 = 197;
	/**
	 * The 16 AgPageResource keys take values 198 through 213. Suffixes 4, 6 and 8 are absent, so
	 * from suffix 9 on the value is 194 plus the suffix; for example AgPageResource9 is 203 and
	 * AgPageResource19 is 213.
	 */
	public static final int AgPageResource1 = 198;
	public static final int AgPageResource2 = 199;
	public static final int AgPageResource3 = 200;
	public static final int AgPageResource5 = 201;
	public static final int AgPageResource7 = 202;
	public static final int AgPageResource9 = 203;
	public static final int AgPageResource10 = 204;
	public static final int AgPageResource11 = 205;
	public static final int AgPageResource12 = 206;
	public static final int AgPageResource13 = 207;
	public static final int AgPageResource14 = 208;
	public static final int AgPageResource15 = 209;
	public static final int AgPageResource16 = 210;
	public static final int AgPageResource17 = 211;
	public static final int AgPageResource18 = 212;
	public static final int AgPageResource19 = 213;
	/**
	 * The 20 AgPresentationResource keys have no gaps in their suffixes, so each value is 213 plus
	 * its suffix: AgPresentationResource1 is 214 and AgPresentationResource20 is 233. This is a
	 * different run from the PresentationTemplateTag keys at 409 to 414.
	 */
	public static final int AgPresentationResource1 = 214;
	public static final int AgPresentationResource2 = 215;
	public static final int AgPresentationResource3 = 216;
	public static final int AgPresentationResource4 = 217;
	public static final int AgPresentationResource5 = 218;
	public static final int AgPresentationResource6 = 219;
	public static final int AgPresentationResource7 = 220;
	public static final int AgPresentationResource8 = 221;
	public static final int AgPresentationResource9 = 222;
	public static final int AgPresentationResource10 = 223;
	public static final int AgPresentationResource11 = 224;
	public static final int AgPresentationResource12 = 225;
	public static final int AgPresentationResource13 = 226;
	public static final int AgPresentationResource14 = 227;
	public static final int AgPresentationResource15 = 228;
	public static final int AgPresentationResource16 = 229;
	public static final int AgPresentationResource17 = 230;
	public static final int AgPresentationResource18 = 231;
	public static final int AgPresentationResource19 = 232;
	public static final int AgPresentationResource20 = 233;
	/**
	 * AgDownloadResource1 through 17 also have gap-free suffixes, so each value is 233 plus the
	 * suffix: 234 up to 250. The two AgStatDownloadResource keys follow at 251 and 252, and the
	 * AgHtmlDownloadResource run is a separate block at 300 to 316.
	 */
	public static final int AgDownloadResource1 = 234;
	public static final int AgDownloadResource2 = 235;
	public static final int AgDownloadResource3 = 236;
	public static final int AgDownloadResource4 = 237;
	public static final int AgDownloadResource5 = 238;
	public static final int AgDownloadResource6 = 239;
	public static final int AgDownloadResource7 = 240;
	public static final int AgDownloadResource8 = 241;
	public static final int AgDownloadResource9 = 242;
	public static final int AgDownloadResource10 = 243;
	public static final int AgDownloadResource11 = 244;
	public static final int AgDownloadResource12 = 245;
	public static final int AgDownloadResource13 = 246;
	public static final int AgDownloadResource14 = 247;
	public static final int AgDownloadResource15 = 248;
	public static final int AgDownloadResource16 = 249;
	public static final int AgDownloadResource17 = 250;
	/**
	 * AgStatDownloadResource1 and 2 are 251 and 252. They sit between the AgDownloadResource run
	 * and the AgStatisticsResource run, and their names differ from both only in the middle.
	 */
	public static final int AgStatDownloadResource1 = 251;
	public static final int AgStatDownloadResource2 = 252;
	/**
	 * The 17 AgStatisticsResource keys have gap-free suffixes, so each value is 252 plus the
	 * suffix, giving 253 through 269.
	 */
	public static final int AgStatisticsResource1 = 253;
	public static final int AgStatisticsResource2 = 254;
	public static final int AgStatisticsResource3 = 255;
	public static final int AgStatisticsResource4 = 256;
	public static final int AgStatisticsResource5 = 257;
	public static final int AgStatisticsResource6 = 258;
	public static final int AgStatisticsResource7 = 259;
	public static final int AgStatisticsResource8 = 260;
	public static final int AgStatisticsResource9 = 261;
	public static final int AgStatisticsResource10 = 262;
	public static final int AgStatisticsResource11 = 263;
	public static final int AgStatisticsResource12 = 264;
	public static final int AgStatisticsResource13 = 265;
	public static final int AgStatisticsResource14 = 266;
	public static final int AgStatisticsResource15 = 267;
	public static final int AgStatisticsResource16 = 268;
	public static final int AgStatisticsResource17 = 269;
	/**
	 * Three single keys follow: TempDirectoryResource1 at 270, ActionTemplateTag1 at 271 and
	 * ActiveTemplate1 at 272. Each is the only key with its name stem.
	 */
	public static final int TempDirectoryResource1 = 270;
	public static final int ActionTemplateTag1 = 271;
	public static final int ActiveTemplate1 = 272;
	/**
	 * The 27 AgAgentResource keys take 273 through 299. The suffixes skip 10 and 18, so the offset
	 * from the suffix changes along the run. Suffixes 1 to 9 map to 272 plus suffix,
	 * AgAgentResource11 is 282 (not 283), and AgAgentResource19 is 289.
	 */
	public static final int AgAgentResource1 = 273;
	public static final int AgAgentResource2 = 274;
	public static final int AgAgentResource3 = 275;
	public static final int AgAgentResource4 = 276;
	public static final int AgAgentResource5 = 277;
	public static final int AgAgentResource6 = 278;
	public static final int AgAgentResource7 = 279;
	public static final int AgAgentResource8 = 280;
	public static final int AgAgentResource9 = 281;
	public static final int AgAgentResource11 = 282;
	public static final int AgAgentResource12 = 283;
	public static final int AgAgentResource13 = 284;
	public static final int AgAgentResource14 = 285;
	public static final int AgAgentResource15 = 286;
	public static final int AgAgentResource16 = 287;
	public static final int AgAgentResource17 = 288;
	/**
	 * AgAgentResource19 is 289, right after AgAgentResource17 at 288, because suffix 18 is absent.
	 * From here to AgAgentResource29 at 299 the value is 270 plus the suffix.
	 */
	public static final int AgAgentResource19 = 289;
	public static final int AgAgentResource20 = 290;
	public static final int AgAgentResource21 = 291;
	public static final int AgAgentResource22 = 292;
	public static final int AgAgentResource23 = 293;
	public static final int AgAgentResource24 = 294;
	public static final int AgAgentResource25 = 295;
	public static final int AgAgentResource26 = 296;
	public static final int AgAgentResource27 = 297;
	public static final int AgAgentResource28 = 298;
	public static final int AgAgentResource29 = 299;
	/**
	 * AgHtmlDownloadResource1 through 17 have gap-free suffixes, so each value is 299 plus the
	 * suffix: 300 up to 316.
	 */
	public static final int AgHtmlDownloadResource1 = 300;
	public static final int AgHtmlDownloadResource2 = 301;
	public static final int AgHtmlDownloadResource3 = 302;
	public static final int AgHtmlDownloadResource4 = 303;
	public static final int AgHtmlDownloadResource5 = 304;
	public static final int AgHtmlDownloadResource6 = 305;
	public static final int AgHtmlDownloadResource7 = 306;
	public static final int AgHtmlDownloadResource8 = 307;
	public static final int AgHtmlDownloadResource9 = 308;
	public static final int AgHtmlDownloadResource10 = 309;
	public static final int AgHtmlDownloadResource11 = 310;
	public static final int AgHtmlDownloadResource12 = 311;
	public static final int AgHtmlDownloadResource13 = 312;
	public static final int AgHtmlDownloadResource14 = 313;
	public static final int AgHtmlDownloadResource15 = 314;
	public static final int AgHtmlDownloadResource16 = 315;
	public static final int AgHtmlDownloadResource17 = 316;
	/**
	 * AgLoginResource1 is the only key with that stem and has value 317. The matching logout key,
	 * AgLogoutResource1, is far below at 557.
	 */
	public static final int AgLoginResource1 = 317;
	/**
	 * The 61 AgUserContentResource keys take 318 through 378, the largest single-stem run in the
	 * list. Suffixes run from 1 to 90 with many skipped, so the value cannot be computed from the
	 * suffix with one offset. For example, AgUserContentResource5 is 322, AgUserContentResource7
	 * is 323, and AgUserContentResource90 is 378.
	 */
	public static final int AgUserContentResource1 = 318;
	public static final int AgUserContentResource2 = 319;
	public static final int AgUserContentResource3 = 320;
	public static final int AgUserContentResource4 = 321;
	public static final int AgUserContentResource5 = 322;
	public static final int AgUserContentResource7 = 323;
	public static final int AgUserContentResource9 = 324;
	public static final int AgUserContentResource11 = 325;
	public static final int AgUserContentResource13 = 326;
	public static final int AgUserContentResource15 = 327;
	public static final int AgUserContentResource23 = 328;
	public static final int AgUserContentResource24 = 329;
	public static final int AgUserContentResource25 = 330;
	public static final int AgUserContentResource26 = 331;
	public static final int AgUserContentResource29 = 332;
	public static final int AgUserContentResource30 = 333;
	public static final int AgUserContentResource31 = 334;
	public static final int AgUserContentResource32 = 335;
	public static final int AgUserContentResource33 = 336;
	public static final int AgUserContentResource34 = 337;
	public static final int AgUserContentResource35 = 338;
	public static final int AgUserContentResource36 = 339;
	public static final int AgUserContentResource37 = 340;
	public static final int AgUserContentResource38 = 341;
	public static final int AgUserContentResource39 = 342;
	public static final int AgUserContentResource42 = 343;
	public static final int AgUserContentResource43 = 344;
	public static final int AgUserContentResource44 = 345;
	public static final int AgUserContentResource45 = 346;
	public static final int AgUserContentResource46 = 347;
	public static final int AgUserContentResource47 = 348;
	public static final int AgUserContentResource48 = 349;
	public static final int AgUserContentResource49 = 350;
	public static final int AgUserContentResource50 = 351;
	public static final int AgUserContentResource51 = 352;
	public static final int AgUserContentResource54 = 353;
	public static final int AgUserContentResource55 = 354;
	public static final int AgUserContentResource56 = 355;
	public static final int AgUserContentResource57 = 356;
	public static final int AgUserContentResource58 = 357;
	public static final int AgUserContentResource59 = 358;
	public static final int AgUserContentResource60 = 359;
	public static final int AgUserContentResource61 = 360;
	public static final int AgUserContentResource62 = 361;
	public static final int AgUserContentResource63 = 362;
	public static final int AgUserContentResource64 = 363;
	public static final int AgUserContentResource65 = 364;
	public static final int AgUserContentResource66 = 365;
	public static final int AgUserContentResource67 = 366;
	public static final int AgUserContentResource70 = 367;
	public static final int AgUserContentResource71 = 368;
	public static final int AgUserContentResource72 = 369;
	public static final int AgUserContentResource74 = 370;
	public static final int AgUserContentResource76 = 371;
	public static final int AgUserContentResource78 = 372;
	public static final int AgUserContentResource79 = 373;
	public static final int AgUserContentResource80 = 374;
	public static final int AgUserContentResource83 = 375;
	public static final int AgUserContentResource88 = 376;
	public static final int AgUserContentResource89 = 377;
	public static final int AgUserContentResource90 = 378;
	/**
	 * AgWebbaseRootResource1 through 30 have gap-free suffixes, so each value is 378 plus the
	 * suffix: 379 up to 408. The shorter-named AgWebbaseResource run is a separate block at 597 to
	 * 608, so the two stems must not be mixed.
	 */
	public static final int AgWebbaseRootResource1 = 379;
	public static final int AgWebbaseRootResource2 = 380;
	public static final int AgWebbaseRootResource3 = 381;
	public static final int AgWebbaseRootResource4 = 382;
	public static final int AgWebbaseRootResource5 = 383;
	public static final int AgWebbaseRootResource6 = 384;
	public static final int AgWebbaseRootResource7 = 385;
	public static final int AgWebbaseRootResource8 = 386;
	public static final int AgWebbaseRootResource9 = 387;
	public static final int AgWebbaseRootResource10 = 388;
	public static final int AgWebbaseRootResource11 = 389;
	public static final int AgWebbaseRootResource12 = 390;
	public static final int AgWebbaseRootResource13 = 391;
	public static final int AgWebbaseRootResource14 = 392;
	public static final int AgWebbaseRootResource15 = 393;
	public static final int AgWebbaseRootResource16 = 394;
	public static final int AgWebbaseRootResource17 = 395;
	public static final int AgWebbaseRootResource18 = 396;
	public static final int AgWebbaseRootResource19 = 397;
	public static final int AgWebbaseRootResource20 = 398;
	public static final int AgWebbaseRootResource21 = 399;
	public static final int AgWebbaseRootResource22 = 400;
	public static final int AgWebbaseRootResource23 = 401;
	public static final int AgWebbaseRootResource24 = 402;
	public static final int AgWebbaseRootResource25 = 403;
	public static final int AgWebbaseRootResource26 = 404;
	public static final int AgWebbaseRootResource27 = 405;
	public static final int AgWebbaseRootResource28 = 406;
	public static final int AgWebbaseRootResource29 = 407;
	public static final int AgWebbaseRootResource30 = 408;
	/**
	 * PresentationTemplateTag1 through 6 take 409 through 414, which is 408 plus the suffix.
	 */
	public static final int PresentationTemplateTag1 = 409;
	public static final int PresentationTemplateTag2 = 410;
	public static final int PresentationTemplateTag3 = 411;
	public static final int PresentationTemplateTag4 = 412;
	public static final int PresentationTemplateTag5 = 413;
	public static final int PresentationTemplateTag6 = 414;
	/**
	 * The 43 AgAdminResource keys take 415 through 457. The suffixes skip 8, 10, 12, 14, 16, 18,
	 * 31 and 39, so AgAdminResource9 is 422 and AgAdminResource51 ends the run at 457.
	 * AgClusterAdminResource is its own later run at 561 to 590.
	 */
	public static final int AgAdminResource1 = 415;
	public static final int AgAdminResource2 = 416;
	public static final int AgAdminResource3 = 417;
	public static final int AgAdminResource4 = 418;
	public static final int AgAdminResource5 = 419;
	public static final int AgAdminResource6 = 420;
	public static final int AgAdminResource7 = 421;
	public static final int AgAdminResource9 = 422;
	public static final int AgAdminResource11 = 423;
	public static final int AgAdminResource13 = 424;
	public static final int AgAdminResource15 = 425;
	public static final int AgAdminResource17 = 426;
	public static final int AgAdminResource19 = 427;
	public static final int AgAdminResource20 = 428;
	public static final int AgAdminResource21 = 429;
	public static final int AgAdminResource22 = 430;
	public static final int AgAdminResource23 = 431;
	public static final int AgAdminResource24 = 432;
	public static final int AgAdminResource25 = 433;
	public static final int AgAdminResource26 = 434;
	public static final int AgAdminResource27 = 435;
	public static final int AgAdminResource28 = 436;
	public static final int AgAdminResource29 = 437;
	public static final int AgAdminResource30 = 438;
	public static final int AgAdminResource32 = 439;
	public static final int AgAdminResource33 = 440;
	public static final int AgAdminResource34 = 441;
	public static final int AgAdminResource35 = 442;
	public static final int AgAdminResource36 = 443;
	public static final int AgAdminResource37 = 444;
	public static final int AgAdminResource38 = 445;
	public static final int AgAdminResource40 = 446;
	public static final int AgAdminResource41 = 447;
	public static final int AgAdminResource42 = 448;
	public static final int AgAdminResource43 = 449;
	public static final int AgAdminResource44 = 450;
	public static final int AgAdminResource45 = 451;
	public static final int AgAdminResource46 = 452;
	public static final int AgAdminResource47 = 453;
	public static final int AgAdminResource48 = 454;
	public static final int AgAdminResource49 = 455;
	public static final int AgAdminResource50 = 456;
	public static final int AgAdminResource51 = 457;
	/**
	 * The 47 AgTableResource keys take 458 through 504, and the 48 AgTablesResource keys follow
	 * directly at 505 through 552. The stems differ by one letter, and keys with the same suffix
	 * are far apart: AgTableResource1 is 458 while AgTablesResource1 is 505.
	 */
	public static final int AgTableResource1 = 458;
	public static final int AgTableResource2 = 459;
	public static final int AgTableResource3 = 460;
	public static final int AgTableResource4 = 461;
	public static final int AgTableResource5 = 462;
	public static final int AgTableResource6 = 463;
	public static final int AgTableResource7 = 464;
	public static final int AgTableResource9 = 465;
	public static final int AgTableResource10 = 466;
	public static final int AgTableResource11 = 467;
	public static final int AgTableResource12 = 468;
	public static final int AgTableResource14 = 469;
	public static final int AgTableResource15 = 470;
	public static final int AgTableResource16 = 471;
	public static final int AgTableResource17 = 472;
	public static final int AgTableResource18 = 473;
	public static final int AgTableResource19 = 474;
	public static final int AgTableResource20 = 475;
	public static final int AgTableResource21 = 476;
	public static final int AgTableResource22 = 477;
	public static final int AgTableResource23 = 478;
	public static final int AgTableResource24 = 479;
	public static final int AgTableResource27 = 480;
	public static final int AgTableResource28 = 481;
	public static final int AgTableResource29 = 482;
	public static final int AgTableResource30 = 483;
	public static final int AgTableResource31 = 484;
	public static final int AgTableResource32 = 485;
	public static final int AgTableResource33 = 486;
	public static final int AgTableResource34 = 487;
	public static final int AgTableResource35 = 488;
	public static final int AgTableResource37 = 489;
	public static final int AgTableResource39 = 490;
	public static final int AgTableResource41 = 491;
	public static final int AgTableResource47 = 492;
	public static final int AgTableResource48 = 493;
	public static final int AgTableResource49 = 494;
	public static final int AgTableResource50 = 495;
	public static final int AgTableResource51 = 496;
	public static final int AgTableResource52 = 497;
	public static final int AgTableResource53 = 498;
	public static final int AgTableResource54 = 499;
	public static final int AgTableResource55 = 500;
	public static final int AgTableResource56 = 501;
	public static final int AgTableResource57 = 502;
	public static final int AgTableResource58 = 503;
	public static final int AgTableResource59 = 504;
	/**
	 * AgTablesResource keys begin at 505. Their suffixes, with gaps, run to 71, which is
	 * AgTablesResource71 at 552. The suffix set is not the same as AgTableResource's; for example
	 * AgTablesResource8 exists while AgTableResource8 does not.
	 */
	public static final int AgTablesResource1 = 505;
	public static final int AgTablesResource2 = 506;
	public static final int AgTablesResource3 = 507;
	public static final int AgTablesResource5 = 508;
	public static final int AgTablesResource7 = 509;
	public static final int AgTablesResource8 = 510;
	public static final int AgTablesResource9 = 511;
	public static final int AgTablesResource11 = 512;
	public static final int AgTablesResource13 = 513;
	public static final int AgTablesResource14 = 514;
	public static final int AgTablesResource15 = 515;
	public static final int AgTablesResource17 = 516;
	public static final int AgTablesResource18 = 517;
	public static final int AgTablesResource19 = 518;
	public static final int AgTablesResource20 = 519;
	public static final int AgTablesResource21 = 520;
	public static final int AgTablesResource22 = 521;
	public static final int AgTablesResource23 = 522;
	public static final int AgTablesResource24 = 523;
	public static final int AgTablesResource25 = 524;
	public static final int AgTablesResource31 = 525;
	public static final int AgTablesResource32 = 526;
	public static final int AgTablesResource33 = 527;
	public static final int AgTablesResource35 = 528;
	public static final int AgTablesResource36 = 529;
	public static final int AgTablesResource37 = 530;
	public static final int AgTablesResource41 = 531;
	public static final int AgTablesResource47 = 532;
	public static final int AgTablesResource48 = 533;
	public static final int AgTablesResource49 = 534;
	public static final int AgTablesResource50 = 535;
	public static final int AgTablesResource51 = 536;
	public static final int AgTablesResource52 = 537;
	public static final int AgTablesResource53 = 538;
	public static final int AgTablesResource54 = 539;
	public static final int AgTablesResource55 = 540;
	public static final int AgTablesResource56 = 541;
	public static final int AgTablesResource57 = 542;
	public static final int AgTablesResource58 = 543;
	public static final int AgTablesResource59 = 544;
	public static final int AgTablesResource61 = 545;
	public static final int AgTablesResource65 = 546;
	public static final int AgTablesResource66 = 547;
	public static final int AgTablesResource67 = 548;
	public static final int AgTablesResource68 = 549;
	public static final int AgTablesResource69 = 550;
	public static final int AgTablesResource70 = 551;
	public static final int AgTablesResource71 = 552;
	/**
	 * The four AgMetaWebbasesResource keys take 553 through 556, which is 552 plus the suffix.
	 */
	public static final int AgMetaWebbasesResource1 = 553;
	public static final int AgMetaWebbasesResource2 = 554;
	public static final int AgMetaWebbasesResource3 = 555;
	public static final int AgMetaWebbasesResource4 = 556;
	/**
	 * AgLogoutResource1 is 557, the only key with that stem.
	 */
	public static final int AgLogoutResource1 = 557;
	/**
	 * AgFileResource80 is 558, far from the other AgFileResource keys at 138 to 197. It breaks the
	 * rule that keys of one stem sit together, so a range check over 138 to 197 does not cover it.
	 */
	public static final int AgFileResource80 = 558;
	/**
	 * AgIORedirResource1 and 2 are 559 and 560.
	 */
	public static final int AgIORedirResource1 = 559;
	public static final int AgIORedirResource2 = 560;
	/**
	 * AgClusterAdminResource1 through 30 have gap-free suffixes, so each value is 560 plus the
	 * suffix: 561 up to 590.
	 */
	public static final int AgClusterAdminResource1 = 561;
	public static final int AgClusterAdminResource2 = 562;
	public static final int AgClusterAdminResource3 = 563;
	public static final int AgClusterAdminResource4 = 564;
	public static final int AgClusterAdminResource5 = 565;
	public static final int AgClusterAdminResource6 = 566;
	public static final int AgClusterAdminResource7 = 567;
	public static final int AgClusterAdminResource8 = 568;
	public static final int AgClusterAdminResource9 = 569;
	public static final int AgClusterAdminResource10 = 570;
	public static final int AgClusterAdminResource11 = 571;
	public static final int AgClusterAdminResource12 = 572;
	public static final int AgClusterAdminResource13 = 573;
	public static final int AgClusterAdminResource14 = 574;
	public static final int AgClusterAdminResource15 = 575;
	public static final int AgClusterAdminResource16 = 576;
	public static final int AgClusterAdminResource17 = 577;
	public static final int AgClusterAdminResource18 = 578;
	public static final int AgClusterAdminResource19 = 579;
	public static final int AgClusterAdminResource20 = 580;
	public static final int AgClusterAdminResource21 = 581;
	public static final int AgClusterAdminResource22 = 582;
	public static final int AgClusterAdminResource23 = 583;
	public static final int AgClusterAdminResource24 = 584;
	public static final int AgClusterAdminResource25 = 585;
	public static final int AgClusterAdminResource26 = 586;
	public static final int AgClusterAdminResource27 = 587;
	public static final int AgClusterAdminResource28 = 588;
	public static final int AgClusterAdminResource29 = 589;
	public static final int AgClusterAdminResource30 = 590;
	/**
	 * Keys 591 through 596 are six mixed-case names without the Ag prefix, from ServletException
	 * to PageLoadFailure. ServletException here is an int field of this class, so
	 * ResourcesRsrc.ServletException yields 591, not an exception type.
	 */
	public static final int ServletException = 591;
	public static final int BusObjNotEnabled = 592;
	public static final int DataSourceNotEnabled = 593;
	public static final int DataSourceNoResultSet = 594;
	public static final int PageServletException = 595;
	public static final int PageLoadFailure = 596;
	/**
	 * AgWebbaseResource1 through 12 have gap-free suffixes, so each value is 596 plus the suffix:
	 * 597 up to 608.
	 */
	public static final int AgWebbaseResource1 = 597;
	public static final int AgWebbaseResource2 = 598;
	public static final int AgWebbaseResource3 = 599;
	public static final int AgWebbaseResource4 = 600;
	public static final int AgWebbaseResource5 = 601;
	public static final int AgWebbaseResource6 = 602;
	public static final int AgWebbaseResource7 = 603;
	public static final int AgWebbaseResource8 = 604;
	public static final int AgWebbaseResource9 = 605;
	public static final int AgWebbaseResource10 = 606;
	public static final int AgWebbaseResource11 = 607;
	public static final int AgWebbaseResource12 = 608;
	/**
	 * AgRenameResource1 through 7 take 609 through 615, which is 608 plus the suffix.
	 */
	public static final int AgRenameResource1 = 609;
	public static final int AgRenameResource2 = 610;
	public static final int AgRenameResource3 = 611;
	public static final int AgRenameResource4 = 612;
	public static final int AgRenameResource5 = 613;
	public static final int AgRenameResource6 = 614;
	public static final int AgRenameResource7 = 615;
	/**
	 * AgPermissionsResource1 is 616, the only key with that stem.
	 */
	public static final int AgPermissionsResource1 = 616;
	/**
	 * The AgEjbJarResource run, from 617 to 633, has an upper-case key spliced into its middle, so
	 * the suffix offset changes partway through. AgEjbJarResource1 through 7 are 616 plus the
	 * suffix (617 to 623). After EJB_JAR_NO_DEPLOYMENT_NAME takes 624, suffixes 8 through 16 are
	 * 617 plus the suffix: AgEjbJarResource8 is 625 and AgEjbJarResource16 is 633.
	 */
	public static final int AgEjbJarResource1 = 617;
	public static final int AgEjbJarResource2 = 618;
	public static final int AgEjbJarResource3 = 619;
	public static final int AgEjbJarResource4 = 620;
	public static final int AgEjbJarResource5 = 621;
	public static final int AgEjbJarResource6 = 622;
	public static final int AgEjbJarResource7 = 623;
	/**
	 * EJB_JAR_NO_DEPLOYMENT_NAME takes 624, the value that AgEjbJarResource8 would otherwise have
	 * had. That is why every later AgEjbJarResource key is one higher than its suffix-based count
	 * from the start of the run.
	 */
	public static final int EJB_JAR_NO_DEPLOYMENT_NAME = 624;
	public static final int AgEjbJarResource8 = 625;
	public static final int AgEjbJarResource9 = 626;
	public static final int AgEjbJarResource10 = 627;
	public static final int AgEjbJarResource11 = 628;
	public static final int AgEjbJarResource12 = 629;
	public static final int AgEjbJarResource13 = 630;
	public static final int AgEjbJarResource14 = 631;
	public static final int AgEjbJarResource15 = 632;
	public static final int AgEjbJarResource16 = 633;
	/**
	 * AgDirectoryListResource1 through 3 take 634 through 636. This stem is not the
	 * AgDirectoryResource run at 83 to 136.
	 */
	public static final int AgDirectoryListResource1 = 634;
	public static final int AgDirectoryListResource2 = 635;
	public static final int AgDirectoryListResource3 = 636;
	/**
	 * Keys 637 through 640 are pairs ending in _ACCESS_DENIED and _ACCESS_CHECK_ERROR, first for
	 * DIRECTORY_LIST and then for SECURITY_LIST. Within each pair the check-error key is one
	 * higher.
	 */
	public static final int DIRECTORY_LIST_ACCESS_DENIED = 637;
	public static final int DIRECTORY_LIST_ACCESS_CHECK_ERROR = 638;
	public static final int SECURITY_LIST_ACCESS_DENIED = 639;
	public static final int SECURITY_LIST_ACCESS_CHECK_ERROR = 640;
	/**
	 * AgInvokerResource1 through 7 take 641 through 647, which is 640 plus the suffix.
	 */
	public static final int AgInvokerResource1 = 641;
	public static final int AgInvokerResource2 = 642;
	public static final int AgInvokerResource3 = 643;
	public static final int AgInvokerResource4 = 644;
	public static final int AgInvokerResource5 = 645;
	public static final int AgInvokerResource6 = 646;
	public static final int AgInvokerResource7 = 647;
	/**
	 * Keys 648 through 651 are four unrelated names. SECURITY_ACESS_CHECK_SUCCESS is 648,
	 * RESOURCE_NOT_PUTABLE 649, NULL_AGENT_META_DATA 650, and HTTPResourceMethodNotAllowed 651,
	 * the last key of the mixed-case HTTPResource stem.
	 */
	public static final int SECURITY_ACESS_CHECK_SUCCESS = 648;
	public static final int RESOURCE_NOT_PUTABLE = 649;
	public static final int NULL_AGENT_META_DATA = 650;
	public static final int HTTPResourceMethodNotAllowed = 651;
	/**
	 * The 33 CIPHER_SUITE_NAME_ keys take 652 through 684. Their suffixes are 1 to 6, 8 to 10, 17
	 * to 27, 47, 50 to 53, 56 to 58 and then 98 to 102, so the suffix jumps widely while the value
	 * climbs by one each line. CIPHER_SUITE_NAME_8 is 658 because suffix 7 is absent.
	 */
	public static final int CIPHER_SUITE_NAME_1 = 652;
	public static final int CIPHER_SUITE_NAME_2 = 653;
	public static final int CIPHER_SUITE_NAME_3 = 654;
	public static final int CIPHER_SUITE_NAME_4 = 655;
	public static final int CIPHER_SUITE_NAME_5 = 656;
	public static final int CIPHER_SUITE_NAME_6 = 657;
	public static final int CIPHER_SUITE_NAME_8 = 658;
	public static final int CIPHER_SUITE_NAME_9 = 659;
	public static final int CIPHER_SUITE_NAME_10 = 660;
	public static final int CIPHER_SUITE_NAME_17 = 661;
	public static final int CIPHER_SUITE_NAME_18 = 662;
	public static final int CIPHER_SUITE_NAME_19 = 663;
	public static final int CIPHER_SUITE_NAME_20 = 664;
	public static final int CIPHER_SUITE_NAME_21 = 665;
	public static final int CIPHER_SUITE_NAME_22 = 666;
	public static final int CIPHER_SUITE_NAME_23 = 667;
	public static final int CIPHER_SUITE_NAME_24 = 668;
	public static final int CIPHER_SUITE_NAME_25 = 669;
	public static final int CIPHER_SUITE_NAME_26 = 670;
	public static final int CIPHER_SUITE_NAME_27 = 671;
	public static final int CIPHER_SUITE_NAME_47 = 672;
	public static final int CIPHER_SUITE_NAME_50 = 673;
	public static final int CIPHER_SUITE_NAME_51 = 674;
	public static final int CIPHER_SUITE_NAME_52 = 675;
	public static final int CIPHER_SUITE_NAME_53 = 676;
	public static final int CIPHER_SUITE_NAME_56 = 677;
	public static final int CIPHER_SUITE_NAME_57 = 678;
	public static final int CIPHER_SUITE_NAME_58 = 679;
	public static final int CIPHER_SUITE_NAME_98 = 680;
	/**
	 * CIPHER_SUITE_NAME_100 is declared before CIPHER_SUITE_NAME_99, so it gets the lower value:
	 * _100 is 681 and _99 is 682. In this run, sorting keys by value does not sort them by suffix.
	 */
	public static final int CIPHER_SUITE_NAME_100 = 681;
	public static final int CIPHER_SUITE_NAME_99 = 682;
	public static final int CIPHER_SUITE_NAME_101 = 683;
	public static final int CIPHER_SUITE_NAME_102 = 684;
	/**
	 * The 19 CIPHER_SUITE_DESCRIPTION_ keys take 685 through 703, with suffixes 1 to 5, 8 to 10
	 * and 17 to 27. A NAME and a DESCRIPTION with the same suffix are not a fixed distance apart.
	 * For example, NAME_1 is 652 and DESCRIPTION_1 is 685 (33 apart), but NAME_8 is 658 and
	 * DESCRIPTION_8 is 690 (32 apart), because NAME_6 has no DESCRIPTION_6. NAME_47 and later also
	 * have no description key.
	 */
	public static final int CIPHER_SUITE_DESCRIPTION_1 = 685;
	public static final int CIPHER_SUITE_DESCRIPTION_2 = 686;
	public static final int CIPHER_SUITE_DESCRIPTION_3 = 687;
	public static final int CIPHER_SUITE_DESCRIPTION_4 = 688;
	public static final int CIPHER_SUITE_DESCRIPTION_5 = 689;
	public static final int CIPHER_SUITE_DESCRIPTION_8 = 690;
	public static final int CIPHER_SUITE_DESCRIPTION_9 = 691;
	public static final int CIPHER_SUITE_DESCRIPTION_10 = 692;
	public static final int CIPHER_SUITE_DESCRIPTION_17 = 693;
	public static final int CIPHER_SUITE_DESCRIPTION_18 = 694;
	public static final int CIPHER_SUITE_DESCRIPTION_19 = 695;
	public static final int CIPHER_SUITE_DESCRIPTION_20 = 696;
	public static final int CIPHER_SUITE_DESCRIPTION_21 = 697;
	public static final int CIPHER_SUITE_DESCRIPTION_22 = 698;
	public static final int CIPHER_SUITE_DESCRIPTION_23 = 699;
	public static final int CIPHER_SUITE_DESCRIPTION_24 = 700;
	public static final int CIPHER_SUITE_DESCRIPTION_25 = 701;
	public static final int CIPHER_SUITE_DESCRIPTION_26 = 702;
	public static final int CIPHER_SUITE_DESCRIPTION_27 = 703;
	/**
	 * Keys 704 through 790 return to upper-case names, from ERROR_SET_CIPHER_SUITES to
	 * INVALID_NAME_SYNTAX. The only mixed-case name among them is HTTPResourceLookupNotFound2.
	 */
	public static final int ERROR_SET_CIPHER_SUITES = 704;
	public static final int FORBIDDEN_TO_DELETE_ROOT = 705;
	public static final int RESOURCE_EXCEPTION = 706;
	public static final int CREATE_SERVLET_URL_EXCEPTION = 707;
	public static final int DELETE_SERVLET_URL_EXCEPTION = 708;
	public static final int CLASS_LOADER_EXCEPTION = 709;
	public static final int JSP_CLASS_NOT_FOUND = 710;
	public static final int JSP_RESOURCE_NOT_FOUND = 711;
	public static final int DESIGNER_ACCESS_DENIED = 712;
	public static final int ADMINISTRATION_ACCESS_DENIED = 713;
	public static final int DESIGN_ACCESS_DENIED = 714;
	public static final int NO_FILTER_ON_SILVERMASTER = 715;
	public static final int WAR_RESOURCE_NOT_FOUND = 716;
	public static final int WAR_SERVLET_UNAVAILABLE = 717;
	public static final int WAR_SERVLET_EXCEPTION = 718;
	public static final int CONTENT_CACHE_IOEXCEPTION = 719;
	public static final int RESOURCE_AMBRY_EXCEPTION = 720;
	public static final int RESOURCE_IO_EXCEPTION = 721;
	public static final int RESOURCE_SQL_EXCEPTION = 722;
	public static final int DELETE_WAR_URL_EXCEPTION = 723;
	public static final int GET_CLASSLOADER_FAILED = 724;
	public static final int WAR_SERVLET_HOLDER_NOT_FOUND = 725;
	public static final int WAR_SERVLET_INIT_FAILED = 726;
	public static final int WAR_UPDATE_AGENTS_TABLE_FAILED = 727;
	public static final int EAR_UPDATE_AGENTS_TABLE_FAILED = 728;
	public static final int WAR_ERROR_HANDLER_FAILED = 729;
	public static final int WAR_RESOURCE_SECURITY_DENIED = 730;
	public static final int WAR_INIT_FAILED = 731;
	public static final int WAR_AUTH_DIGEST_NOT_IMPLEMENTED = 732;
	public static final int WAR_FORM_LOGIN_FAILED = 733;
	public static final int WAR_LOGIN_FORM_NOT_FOUND = 734;
	/**
	 * HTTPResourceLookupNotFound2 is 735, which is 657 above HTTPResourceLookupNotFound at 78. The
	 * two keys share a stem but nothing else ties their numbers together.
	 */
	public static final int HTTPResourceLookupNotFound2 = 735;
	public static final int ERROR_GET_CONNECTION_POOLS_TYPES_INVALID = 736;
	/**
	 * Keys 737 through 742 start with RAR_, and RAR_NAME_CONFLICT follows at 746. RAR_INIT_FAILED
	 * (737) and RAR_INIT_FAILED_CP (742) are separate keys five apart, not a base-and-variant pair
	 * at neighbouring values.
	 */
	public static final int RAR_INIT_FAILED = 737;
	public static final int RAR_CREATE_CLASSLOADER_FAILED = 738;
	public static final int RAR_DELETE_FAILED = 739;
	public static final int RAR_METADATA_ERROR = 740;
	public static final int RAR_METADATA_CORRUPT = 741;
	public static final int RAR_INIT_FAILED_CP = 742;
	public static final int WAR_CREATE_CLASSLOADER_FAILED = 743;
	public static final int ERROR_RA_NAME_NOT_SPECIFIED = 744;
	public static final int ERROR_RA_NOT_FOUND = 745;
	public static final int RAR_NAME_CONFLICT = 746;
	public static final int NO_EAR_CLASSLOADER = 747;
	public static final int INTERNAL_ERROR_NO_ACTION_STRING = 748;
	public static final int RESOURCE_NAME_PARSE_ERROR = 749;
	public static final int ADMIN_CHECK_FAILURE_CLIENT_UNBOUND = 750;
	public static final int LOGIN_ERROR_NULL_NAME = 751;
	public static final int LOGIN_ERROR_NULL_CREDENTIALS = 752;
	public static final int LOGIN_ERROR_BAD_CREDENTIALS = 753;
	public static final int ERROR_CP_NAME_NOT_SPECIFIED = 754;
	public static final int ERROR_CP_TYPE_NOT_SPECIFIED = 755;
	public static final int ERROR_CP_TYPE_INVALID = 756;
	public static final int EAR_META_DATA_INVALID = 757;
	public static final int EAR_META_DATA_SAVE_FAILED = 758;
	public static final int EAR_AGENTS_TABLE_UPDATE_FAILED = 759;
	public static final int EAR_CLASS_LOADER_CREATION_FAILED = 760;
	/**
	 * Keys 761 through 768 form STARTUP/SHUTDOWN pairs for EAR, WAR, RAR and EJB_JAR, in that
	 * order. In each pair the SHUTDOWN key is the STARTUP key plus one; for example
	 * WAR_STARTUP_FAILED is 763 and WAR_SHUTDOWN_FAILED is 764.
	 */
	public static final int EAR_STARTUP_FAILED = 761;
	public static final int EAR_SHUTDOWN_FAILED = 762;
	public static final int WAR_STARTUP_FAILED = 763;
	public static final int WAR_SHUTDOWN_FAILED = 764;
	public static final int RAR_STARTUP_FAILED = 765;
	public static final int RAR_SHUTDOWN_FAILED = 766;
	public static final int EJB_JAR_STARTUP_FAILED = 767;
	public static final int EJB_JAR_SHUTDOWN_FAILED = 768;
	public static final int ERROR_JSP_PRECOMPILE_PARAM = 769;
	/**
	 * Keys 772 through 779 pair each ERROR_..._DEFAULT_URL name with a _DB partner one higher.
	 * ERROR_CLEAR_DEFAULT_URL is 772 and ERROR_CLEAR_DEFAULT_URL_DB is 773, and the GET, SET and
	 * INVALID pairs follow at 774, 776 and 778. ERROR_DEFAULT_URL_NOT_SPECIFIED (770) and
	 * ERROR_INVALID_DB_NAME (771) have no partner.
	 */
	public static final int ERROR_DEFAULT_URL_NOT_SPECIFIED = 770;
	public static final int ERROR_INVALID_DB_NAME = 771;
	public static final int ERROR_CLEAR_DEFAULT_URL = 772;
	public static final int ERROR_CLEAR_DEFAULT_URL_DB = 773;
	public static final int ERROR_GET_DEFAULT_URL = 774;
	public static final int ERROR_GET_DEFAULT_URL_DB = 775;
	public static final int ERROR_SET_DEFAULT_URL = 776;
	public static final int ERROR_SET_DEFAULT_URL_DB = 777;
	public static final int ERROR_INVALID_DEFAULT_URL = 778;
	public static final int ERROR_INVALID_DEFAULT_URL_DB = 779;
	/**
	 * Keys 780 through 785 contain LOG, CLEAR or QUERY. ERROR_MISSING_QUERY_STRING is 783 and is a
	 * separate key from MISSING_QUERY_STRING at 47.
	 */
	public static final int ERROR_MISSING_LOG_NAME = 780;
	public static final int ERROR_INVALID_LOG_NAME = 781;
	public static final int ERROR_MISSING_CLEAR_STRING = 782;
	public static final int ERROR_MISSING_QUERY_STRING = 783;
	public static final int ERROR_LOG_CLEAR_FAILED_SQL_EXCEPTION = 784;
	public static final int ERROR_LOG_QUERY_FAILED_SQL_EXCEPTION = 785;
	public static final int WAR_SECURITY_EXCEPTION = 786;
	public static final int ERROR_DIRECT_USE_OF_FORM_LOGIN = 787;
	public static final int ADMIN_ERROR = 788;
	public static final int WAR_REDIRECT_TO_SSL_FAILED = 789;
	/**
	 * INVALID_NAME_SYNTAX is 790, the highest key. To keep value equal to position, a new key
	 * declared after it would take 791; inserting one earlier and renumbering the rest would
	 * change every later number that compiled callers already hold.
	 */
	public static final int INVALID_NAME_SYNTAX = 790;
	
	/**
	 * The one manager shared by every caller of this class in its class loader. It starts null and
	 * is written only inside getIC. getString does not read it directly, so every read and the
	 * single write happen under the class lock taken by the synchronized getIC. Any thread that
	 * finds it non-null therefore also sees the manager fully constructed.
	 */
	private static AgoRsrcMgr m_IC = null;
	
	/**
	 * Returns the string for a key by fetching the shared manager through getIC and calling the
	 * manager's getString with the same int. For example, getString(USER_ALREADY_EXISTS) passes
	 * 27. No range check is done here, so whatever the manager does with an unknown number, such
	 * as 791, is what the caller gets. The first call anywhere also builds the manager.
	 */
	public static String getString(int nNumber)
	{
		// getIC() runs first and holds the class lock only while it returns. The manager's
		// getString is then called outside that lock, so lookups from several threads can run
		// inside the manager at the same time. Nothing is caught here: an exception from building
		// the manager or from its getString reaches the caller unchanged.
		return getIC().getString(nNumber);
	}
	
	/**
	 * Hands out the single manager, building it on the first call. Being static and synchronized,
	 * it locks the ResourcesRsrc class object, so two threads making their first call together
	 * cannot both see null and build two managers. Every call takes the lock, even after the field
	 * is set. The method is public, so callers may hold the returned manager and call it directly.
	 */
	public static synchronized AgoRsrcMgr getIC()
	{
		// Builds the manager only while the field is still null. The first argument is this
		// class's package name with dots written as slashes, followed by a trailing slash. Both
		// arguments are fixed literals whose use is up to the AgoRsrcMgr constructor. If that
		// constructor throws, the assignment never happens, the field stays null, and the next
		// call tries again.
		if (null == m_IC)
			m_IC = new AgoRsrcMgr("com/syrorio/srv/resources/","ResourcesRsrc%1.123");
			
		// After the first successful build this is always the same object, since no code in this
		// class sets the field back to null or replaces it.
		return m_IC;
	}	
}
