package com.vellelia.dee.mule;

import static com.vellelia.dee.mule.MuleHost.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mule.api.MuleMessage;

/** The required head and line fields of bills for the ERP (flow checkyigo2). */
class Yigo2CheckTest {

    static List<Object> bill(String code, Map<String, Object>... lines) {
        return new ArrayList<Object>(Arrays.asList(map("code", code, "lines", Arrays.asList(lines))));
    }

    @Test
    void completeBillPasses() throws Exception {
        List<Object> bill = bill("B1", map("material", 7, "qty", 2));
        assertEquals(bill, MuleHost.send("checkyigo2", bill).getPayload());
    }

    @Test
    void everyEmptyFieldIsNamedOnce() throws Exception {
        MuleMessage reply = MuleHost.send("checkyigo2",
                bill("", map("material", 7, "qty", 2), map("material", "", "material_code", "M9", "qty", null), map("qty", "")));
        assertEquals("字段名为Code[code]不能为空,根据字段[material_code]的值[M9]未找到对应的字典,字段名为Qty[qty]不能为空",
                reply.getExceptionPayload().getMessage());
    }

    @Test
    void payloadThatIsNoListIsRefused() throws Exception {
        MuleMessage reply = MuleHost.send("checkyigo2", map("code", "B1"));
        assertTrue(reply.getExceptionPayload().getMessage().contains("不支持消息类型"), reply.getExceptionPayload().getMessage());
    }
}
