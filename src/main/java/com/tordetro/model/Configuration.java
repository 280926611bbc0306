package com.tordetro.model;

import lombok.Getter;
import lombok.Setter;

/** Settings the admin screen saves into the configuration file (util/io/FileUtil.updateConfiguration). */
@Getter
@Setter
public class Configuration {
	private Integer maxDatabases;
	private String sawsKey;
	private String logFilePath;
	private String logLevel;
}
