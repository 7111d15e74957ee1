/*
 * Holds the server endpoint paths the app calls, one string constant per operation, each starting
 * with a slash and ending in .do. The first segment names the server-side area (account, mission,
 * missionInfo, walkingInfo, vendorship and so on) and the second names the operation. No host or
 * request parameters are held here.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

/**
 * Final with a private constructor, so it can be neither subclassed nor instantiated and serves
 * only as a namespace. Each field is a compile-time constant, which Java copies into every class
 * that reads it, so those classes must be rebuilt before a changed path takes effect.
 */
public final class ApiPath {
    private ApiPath(){}

    /**
     * Account writes. More account paths follow further down: email and password login, lookups by
     * identification or serial number, server time and access-token renewal.
     */
    public final static String UPDATE_ACCOUNT="/account/updateAccount.do";
    public final static String INSERT_ACCOUNT="/account/insertAccount.do";
    public final static String INSERTACHIEVE="/achievements/insertAchievements.do";
    /**
     * Two vendorship inserts; the second targets the WithMappingNo variant. A mapping number can
     * be fetched separately through GETMAPPINGNOBYACCOUNTSERILNO_ANDVENDERNO.
     */
    public final static String INSERT_VENDORSHIP = "/vendorship/insertVendorship.do";
    public final static String INSERT_VENDORSHIP_WITH_MAPPING_NO = "/vendorship/insertVendorshipWithMappingNo.do";

    /**
     * Update paths for group info, coupons, the friend list and achievements; UPDATEFAN posts to
     * the friend-list update.
     */
    public final static String UPDATEGROUP_INFO="/groupInfo/updateGroupInfo.do";
    public final static String UPDATECOUPON ="/coupon/updateCoupon.do";
    public final static String UPDATEFAN ="/friendList/updateFriendList.do";
    public final static String UPDATEACHIEVE="/achievements/updateAchievements.do";
    /**
     * GETCODEBYEMAIL points at loginByEmail and LOGINBYPW at the identification-and-password
     * lookup, so search by path string when tracing which server call a screen makes.
     */
    public final static String GETCODEBYEMAIL="/account/loginByEmail.do";
    public final static String LOGINBYPW="/account/getAccountByIdentificationAndPassword.do";
    public final static String GROUP_INFO="/groupInfo/insertGroupInfo.do";
    public final static String DELETE_ACHIEVE_FORUM = "/achievementForum/deleteAchievementForum.do";
    public final static String SEARCH_VENDOR_NAME = "/vendor/getVendorListByVendorName.do";
    public final static String SEARCH_MISSION_NAME = "/mission/getMissionListByMissionNameForWalkii.do";
    public final static String SHOW_FORUM="/missionForum/getMissionForumListByMissionNo.do";
    /**
     * Three code-mapping lookups: by category and code, by a single category through
     * GET_CODE_MAPPING_LIST_BY_CATEGORY_LIST, and by a list of categories through
     * GET_CODE_MAPPING_DATA. Go by the path, not the constant name, when choosing one.
     */
    public final static String CODEMAPPING_LIST="/codeMapping/getCodeMappingByCategroyAndCode.do";
    public static final String GET_CODE_MAPPING_LIST_BY_CATEGORY_LIST="/codeMapping/getCodeMappingListByCategory.do";
    public static final String GET_CODE_MAPPING_DATA="/codeMapping/getCodeMappingListByCategoryList.do";
    public static final String GET_NEWSLIST="/news/getAllNews.do";
    public static final String GET_ACHIEVEMENTS="/achievements/getAchievementsByAchievementsId.do";
    public final static String GET_VENDOR="/vendor/getVendorByVendorNo.do";
    public final static String GET_WALKINFO_LIST="/walkingInfo/getWalkingInfoListByIdentification.do";
    /**
     * GET_VERIFICATION_CODE targets checkAccountByEmail and CONFIRM_EMAIL targets
     * getAccountByIdentification; the path decides which server operation runs.
     */
    public final static String GET_VERIFICATION_CODE="/account/checkAccountByEmail.do";
    public final static String CONFIRM_EMAIL="/account/getAccountByIdentification.do";
    public final static String CONFIRM_PRODUCT_COUNT = "/product/checkProductLimit.do";
    /**
     * Fetches the server's current date in GMT, as the path states.
     */
    public final static String SYS_TIME="/account/getNowDateInGMT.do";
    public final static String UPDATE_IMAG="/accountImage/updateAccountImage.do";
    public static final String GETALL_MISSION="/mission/getAllActiveMissionForWalkii.do";
    public static final String GETMISSIONBY_HOLDERACCOUNT="/mission/getMissionListByHolderSerialNo.do";
    public static final String GET_PICLIST="/achievements/getAchievementsByMissionNo.do";
    public final static String UPDATE_WALKINGINFO = "/walkingInfo/updateWalkingInfo.do";
    /**
     * Plain walking-info insert; SYNCWALKINGINFO below posts to the WithMissionCheck variant on
     * the same controller.
     */
    public final static String INSERT_WALKINGINGO ="/walkingInfo/insertWalkingInfo.do";

    /**
     * Friend-list insert, delete and the account list by serial number behind GET_FOLLOWS.
     * GET_FANSRELATION further down fetches the entry for a serial number and friend serial number
     * pair.
     */
    public final static String INSER_FRIENS="/friendList/insertFriendList.do";
    public final static String DETELEFAN="/friendList/deleteFriendList.do";
    public final static String GET_FOLLOWS="/friendList/getAccountListBySerialNo.do";
    public final static String GET_ACCOUNTBY_SERIAL_NO="/account/getAccountBySerialNo.do";
    public final static String GET_ACCOUNTLISTBY_SERIALNO="/account/getAccountListInSerialNo.do";
    /**
     * Garmin Connect paths keyed by account serial number: the connection list, its step list, and
     * an update.
     */
    public final static String GET_GARMINDATA = "/garminConnect/getGarminConnectListByAccountSerialNo.do";
    public final static String GETGARMINLIST = "/garminConnect/getGarminConnectStepsListByAccountSerialNo.do";
    public final static String UPDATE_GARMIN_CONNECT = "/garminConnect/updateGarminConnect.do";

    /**
     * Walking and running data each have a WithMissionCheck insert variant.
     */
    public final static String SYNCWALKINGINFO="/walkingInfo/insertWalkingInfoWithMissionCheck.do";
    public final static String INSERT_RUNNING_INFO="/runningInfo/insertRunningInfoWithMissionCheck.do";

    public final static String GET_MY_MISSION_LIST="/mission/getAllInvolveMissionWithInfoByAccountSerialNo.do";
    public final static String GET_MY_GROUP="/vendor/getAllInvolveVendorByAccountSerialNo.do";
    public final static String GET_PRODUCTINFO="/product/getProductByProductNo.do";
    public final static String GETPRODUCTLISTBYMISSIONNO="/product/getProductListByMissionNo.do";

    public final static String GET_LAST_WALKINGINFO="/walkingInfo/getLastWalkingInfoByIdentification.do";

    public final static String INSERTMEDAL="/medal/insertMedal.do";
    public final static String GET_MEDAL_LIST="/medal/getMedalsByAccountSerialNo.do";

    public final static String ADDLIKE="/achievements/likeAchievements.do";
    public final static String GETACHIEVEBYMSIDANDUID="/achievements/getAchievementsByAccountSerialNoAndMissionNo.do";

    public final static String GET_COUPON_LISTBT_SERIALNO="/coupon/getCouponListByAccountSerialNo.do";
    public final static String GETCOUPONBYACCOUNT="/coupon/getCouponByAccountSerialNoAndProductNo.do";

    public final static String GET_VENDORSHIPBY_SERIAL_NO="/vendorship/getVendorshipByVendorNoAndAccountSerialNo.do";
    public final static String GET_MISSIONBY_MISSION_NO="/mission/getMissionByMissionNo.do";
    public final static String GET_WEBSITEINFO="/vendorWebsite/getVendorWebsiteByVendorNoAndType.do";

    /**
     * The mission-info paths below are keyed by mission number, account serial number, group
     * number or id, as each path spells out.
     */
    public final static String GETGROUP="/groupInfo/getGroupInfoListByMissionNo.do";
    public final static String GETGROUPRANK="/missionInfo/getMissionInfoSummaryGroupByGroupNo.do";
    public final static String GETMISSIONINFO_BYID = "/missionInfo/getMissionInfoById.do";
    public final static String GET_MYMISSIONINFO_WITH_MISSION_NO = "/mission/getMissionWithInfoListByAccountSerialNoAndMissionNoList.do";
    /**
     * GET_MISSIONINFOLIST and GETGROUPINFOIN_MISSION hold the same path string, so both reach one
     * endpoint; editing one constant leaves the other unchanged.
     */
    public final static String GET_MISSIONINFOLIST = "/missionInfo/getMissionInfoListByMissionNo.do";
    public final static String GET_MISSION_INOF_DETAIL_LIST = "/missionInfoDetail/getMissionInfoDetailListByAccountSerialNoAndMissionNo.do";
    public static final String GET_MISSION_RANK_LIST = "/missionInfo/getRankedMissionInfoByMissionNoAndNumber.do";
    public final static String GET_GROUP_RANK="/missionInfo/getMissionInfoListByMissionNoAndType.do";
    public final static String GETRANKING="/missionInfo/getSelfRankByMissionNoAndAccountSerialNo.do";
    public final static String GET_PUBLIC_MISSION_LIST = "/mission/getPublicMissionList.do";
    public final static String GETGROUPINFOIN_MISSION="/missionInfo/getMissionInfoListByMissionNo.do";
    public final static String GET_ACHIEVEMENTS_FORUM_LIST="/achievementForum/getAchievementForumListByAchievementNo.do";
    public final static String GET_REVOKE_ACHIEVEMENTS_BY_MISSION_NO = "/achievements/getRevokeAchievementsByMissionNo.do";
    public final static String GET_ACHIEVE_FORUM_COUNT = "/achievementForum/getAchievementForumCountByAchievementNo.do";
    public final static String GET_ACHIEVE_FORUM_FOR_LIKE_CONFIRM = "/achievementForum/getAchievementForumByAchievementNoAndAccountSerialNo.do";
    public final static String UPDATE_NEWS_VIEWS = "/news/updateNewsViewCountBySerailNo.do";
    public final static String GET_LAST_MY_MISSION_INFO_DETAIL = "/missionInfoDetail/getLastMissionInfoDetailListByAccountSerialNoAndMissionNo.do";
    public final static String GET_GROUP_INFO_BY_MISSION_NO_AND_GROUP_NO= "/groupInfo/getGroupInfoByMissionNoAndGroupNo.do";
    public final static String INSERT_FORUM = "/missionForum/insertMissionForum.do";
    public final static String INSERT_ACHIEVE_FORUM = "/achievementForum/insertAchievementForum.do";
    public static final String INSERT_MISSION_INFO_DETAIL = "/missionInfoDetail/insertMissionInfoDetail.do";
    public static final String UPDATE_MISSION_INFO_WALKII = "/missionInfo/updateMissionInfoForWalkii.do";
    public static final String INSERT_MISSIONINFO = "/missionInfo/insertMissionInfo.do";
    public static final String UPDATE_MISSION = "/mission/updateMission.do";
    /**
     * The only token path in this class.
     */
    public static final String RENEW_ACCESS_TOKEN = "/account/renewAccessToken.do";
    public static final String GETMAPPINGNOBYACCOUNTSERILNO_ANDVENDERNO = "/vendorship/getMappingNoByVendorNoAndAccountSerialNo.do";
    public static final String UPDATE_MISSION_INFO_GROUP_BY_ACCOUNT_SERIAL_NO_AND_MISSION_NO = "/missionInfo/updateMissionInfoGroupByAccountSerialNoAndMissionNo.do";
    public static final String UPDATE_VENDOR = "/vendor/updateVendor.do";
    public static final String UPDATE_VENDORSHIP = "/vendorship/updateVendorship.do";
    public static final String GET_FANSRELATION = "/friendList/getFriendListBySerialNoAndFriendSerialNo.do";
    public static final String GETMISSION_DETAIL = "/missionDetail/getMissionDetailListByMissionNo.do";
    public static final String GETMISSION_DETAIL_BY_CATEGROY = "/missionDetail/getMissionDetailByMissionNoAndCategroy.do";
    public static final String GETFRIENDSTATUS = "/missionInfo/getFriendsMissionInfoListByAccountSerialNoAndMissionNo.do";
    /**
     * The only dtgWalk path; it saves or updates a batch in a single call.
     */
    public static final String SAVE_OR_UPDATE_DTG_WALK_BATCH = "/dtgWalk/saveOrUpdateDtgWalkBatch.do";
}
