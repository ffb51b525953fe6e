/*
 * Edits the properties of one scope on a Mule message, in a fixed order: configured names are
 * deleted, then configured entries are added, then, if `getProperty` is set, the message is
 * replaced by a new message whose payload is that property's value. The scope defaults to INBOUND
 * and applies to all three steps. Added values that the expression manager recognises as
 * expressions are evaluated against the message, and a null result leaves the property unset.
 */
package com.vellelia.exchange.transformer;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.api.transport.PropertyScope;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;

public class MessagePropertiesTransformer extends AbstractMessageTransformer {

    private List<String> deleteProperties = null;
    private Map<String, String> addProperties = null;
    private String getProperty = null;
    /**
     * `setScope` resolves this from a scope name through `PropertyScope.get`.
     */
    private PropertyScope scope = PropertyScope.INBOUND;
    



    @Override
    public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
        // Deletion runs before addition, so a name in both lists ends up present with the added
        // value.
        if (deleteProperties != null && deleteProperties.size() > 0) {
            deleteProperties(message);
        }
        if (addProperties != null && addProperties.size() > 0) {
            addProperties(message);
        }
        // Because addition happened first, a property added above can be read back here. The
        // returned message then carries only that value as payload and none of the original
        // message's content.
        if (getProperty != null) {
            Object prop = message.getProperty(getProperty, scope);
            if (prop != null) {
                message = new DefaultMuleMessage(prop, muleContext);
            } else {
                // A missing property yields a `NullPayload` message rather than the original
                // message.
                message = new DefaultMuleMessage(NullPayload.getInstance(), muleContext);
            }
        }
        return message;
    }

    private void deleteProperties(MuleMessage message) {
        // The names are copied into a new set before removal starts, so removing properties never
        // changes the collection being iterated.
        Set<String> propertyNames = new HashSet<String>(message.getPropertyNames(scope));
        for (String deleteFieldName : deleteProperties) {
            for (String key : propertyNames) {
                if (key.equals(deleteFieldName)) {
                    message.removeProperty(key, scope);
                }
            }
        }
    }
    
    private void addProperties(MuleMessage message) {
        for(Map.Entry<String, String> entry:addProperties.entrySet()) {
            String key = entry.getKey();
            String value =entry.getValue();
            Object realValue = value;
            // Values that are not expressions are stored as literal strings.
            if(muleContext.getExpressionManager().isExpression(value)) {
                // A `map-payload` expression applied to a List payload is evaluated against a
                // temporary message wrapping the list's only element. For example, [{a=1}] is
                // evaluated as the map {a=1}; an empty list or a two-element list throws.
                if (value.startsWith("#[map-payload") && message.getPayload() instanceof List) {
                    if(message.getPayload() instanceof List && ((List)message.getPayload()).size()!=1) {
                        throw new RuntimeException("使用 map-payload 表达式时List的的size只能是1!");
                    }
                    realValue = evaluateExpression(value, new DefaultMuleMessage(((List)message.getPayload()).get(0),muleContext));
                } else {
                    // Any other expression, or a `map-payload` expression on a non-List payload,
                    // is evaluated against the message itself.
                    realValue = evaluateExpression(value, message);
                }
            }
            //first check is expression otherwise check is static value
            if(realValue != null) {
                message.setProperty(key, realValue, scope);
            }
        }
    }
    
    /**
     * All evaluation goes through the context's expression manager, so `muleContext` must be set
     * before any message is processed.
     */
    private Object evaluateExpression(String expression,MuleMessage message) {   //NOSONAR
        return muleContext.getExpressionManager().evaluate(expression, message);
    }

    public void setDeleteProperties(List<String> deleteProperties) {
        this.deleteProperties = deleteProperties;
    }
    
    public void setAddProperties(Map<String, String> addProperties) {
        this.addProperties = addProperties;
    }
    
    public void setScope(String scope){
        this.scope = PropertyScope.get(scope);
    }
    
    public void setGetProperty(String getProperty) {
        this.getProperty = getProperty;
    }
}
