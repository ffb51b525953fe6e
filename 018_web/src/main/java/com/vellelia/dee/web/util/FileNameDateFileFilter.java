/*
 * Accepts files whose name starts with a yyyyMMdd date falling inside an inclusive range of epoch
 * milliseconds.
 */
package com.vellelia.dee.web.util;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 按文件名（yyyyMMdd）中的日期指定始/止的过滤器
 */
public class FileNameDateFileFilter implements FileFilter{
    protected transient Log logger = LogFactory.getLog(getClass());
    private Long startModified;
    private Long endModified;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    public FileNameDateFileFilter(Long startModified, Long endModified){
        this.startModified = startModified;
        this.endModified = endModified;
    }

    @Override
    public boolean accept(File pathname) {
        // SVN目录特殊过滤掉
        if(".svn".equalsIgnoreCase(pathname.getName())) return false;

        try {
            // parse reads from the start of the name and can leave trailing text unread, so eight
            // digits plus an extension still yields midnight local time of that day. Names that do
            // not start with a date are logged and rejected.
            Long timeMil = sdf.parse(pathname.getName()).getTime();
            if(startModified<=timeMil && timeMil<=endModified){
                return true;
            }else{
                return false;
            }
        } catch (ParseException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }
}
