package com.galvotec.walkiiapp.com.dataservice;

/**
 * The mission-wide settings service under its earlier name. The older screens read a mission's
 * limits (one upload a day and the like) from the code mapping through this class; MissionDataService
 * now reads the same settings from the mission detail rows, so this name is that service.
 */
public class CodeMappingDataService extends MissionDataService {
}
