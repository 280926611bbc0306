package com.tordetro.services;

import org.springframework.stereotype.Service;

@Service
public class SawsUpgradeService {

    /** Where the requestors write a downloaded gateway build, beside the running jar. */
    public static final String TEMP_SAWS_FILE = "tordetro-gateway.jar.tmp";
}
