/*
 * Accepts files whose last-modified time lies in a half-open range of epoch milliseconds, start
 * inclusive and end exclusive, unlike the name-based filter, which includes its end.
 */
package com.vellelia.dee.web.util;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 指定修改日期始/止的过滤器
 */
public class ModifyDateFileFilter implements FileFilter{
    protected transient Log logger = LogFactory.getLog(getClass());
    private Long startModified;
    private Long endModified;

    public ModifyDateFileFilter(Long startModified, Long endModified){
        this.startModified = startModified;
        this.endModified = endModified;
    }

    @Override
    public boolean accept(File pathname) {
        // File.lastModified gives 0 for a missing file, so such a file passes only when start is 0
        // or less.
        Long lastModified = pathname.lastModified();
        if(startModified<=lastModified && lastModified<endModified){
            return true;
        }else{
            return false;
        }
    }
}
