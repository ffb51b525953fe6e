package com.vellelia.dee.web;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableAutoConfiguration
@ComponentScan(basePackages = { "com.vellelia.dee.web.controller", "com.vellelia.dee.web.data" })
@ServletComponentScan("com.vellelia.dee.web.filter")
public class WebOnly {
}
