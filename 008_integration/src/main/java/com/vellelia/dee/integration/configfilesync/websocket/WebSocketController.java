/*
 * Serves GET /configfilesync with the view named /configfilesync, the same path the sync client
 * uses in its WebSocket URL.
 */
package com.vellelia.dee.integration.configfilesync.websocket;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class WebSocketController{

    @GetMapping("/configfilesync")
    public ModelAndView socket(){
        ModelAndView mav = new ModelAndView("/configfilesync");
        return mav;
    }
}
