package com.galvotec.walkiiapp.com.dataservice;

/**
 * The mission-wide settings service under the name some mission screens use for it: they read a
 * mission's limits (one upload a day and the like) through this class, which is MissionDataService
 * and reads those settings from the mission detail rows.
 */
public class CodeMappingDataService extends MissionDataService {
}
