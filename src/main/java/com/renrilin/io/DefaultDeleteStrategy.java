package com.renrilin.io;

import java.io.File;

/**
 * Default file DeleteStrategy that removes all files.
 */
public class DefaultDeleteStrategy implements DeleteStrategy {

    protected FileUtilityService fileUtilityService = new FileUtilityService();

    /**
     * 
     * @see com.renrilin.io.DeleteStrategy#delete(java.io.File)
     */
    @Override
    public boolean delete(File f) {
        // Returns deleteAll's result unchanged; what gets removed is decided by
        // FileUtilityService.
        return fileUtilityService.deleteAll(f);
    }
}
