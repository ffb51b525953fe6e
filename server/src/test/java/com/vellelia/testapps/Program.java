package com.vellelia.testapps;

import com.vellelia.dee.integration.DeeAutoConfiguration;
import com.vellelia.dee.integration.config.DeeProperties;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.context.TypeExcludeFilter;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The program as DeeAutoConfiguration joins it (its scan of com.vellelia.dee), less the test
 * classes' own configurations that the scan would find on the test classpath; the settings that
 * DeeAutoConfiguration copies into system properties are set by the test.
 */
@Configuration
@EnableAutoConfiguration
@ServletComponentScan("com.vellelia.dee")
@ComponentScan(basePackages = "com.vellelia.dee", excludeFilters = {
		@ComponentScan.Filter(type = FilterType.CUSTOM, classes = TypeExcludeFilter.class),
		@ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = DeeAutoConfiguration.class) })
@EnableScheduling
@EnableConfigurationProperties(DeeProperties.class)
public class Program {
}
