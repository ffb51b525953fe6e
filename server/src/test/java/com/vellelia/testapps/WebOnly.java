package com.vellelia.testapps;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The console's controllers alone. The test programs live outside com.vellelia.dee, where the
 * program's own scan (DeeAutoConfiguration) would pick them up.
 */
@Configuration
@EnableAutoConfiguration
@ComponentScan(basePackages = { "com.vellelia.dee.web.controller", "com.vellelia.dee.web.data",
		"com.vellelia.dee.web.configsBuild" })
@ServletComponentScan("com.vellelia.dee.web.filter")
public class WebOnly {
}
