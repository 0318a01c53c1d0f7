/*
 * Reads an XML device description into a Device. parse builds a DOM, parseXml checks the root tag,
 * namespace and spec version, and parseDevice fills the device fields and walks serviceList, where
 * each service needs a propertyList and an actionList. Each step reports failure by returning
 * false or null and logging, and a failure stops the chain. A Device that failed to parse may
 * therefore still hold the fields and services set before that point. Parser, I/O and DOM
 * exceptions, and number format errors in the version, are caught and printed instead of being
 * passed to the caller.
 */
package rensafen.typedef.devicefactory.loader;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import rensafen.typedef.device.Action;
import rensafen.typedef.device.Argument;
import rensafen.typedef.device.Device;
import rensafen.typedef.device.Event;
import rensafen.typedef.device.Service;
import rensafen.typedef.property.AllowedValueList;
import rensafen.typedef.property.AllowedValueRange;
import rensafen.typedef.property.DataType;
import rensafen.typedef.property.PropertyDefinition;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DddParser
{
    /**
     * Log tag for the debug messages written at each failed check.
     */
    private static final String TAG = DddParser.class.getSimpleName();
   
    /**
     * The only spec version accepted: the document's specVersion must hold exactly these major and
     * minor numbers.
     */
    private static final int MAJOR = 1;
    private static final int MINOR = 0;

    
    /**
     * Returns false for a null stream, for any caught parse error, or when the document fails a
     * check in parseXml. It returns true only when the device fields and all its services were
     * read. The caller keeps the stream; it is not closed here.
     */
    public boolean parse(final Device   device,
                         final InputStream inputStream)
    {
        boolean ret = false;

        if(inputStream != null)
        {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Entity references are kept as nodes rather than replaced by their text.
            documentBuilderFactory.setExpandEntityReferences(false);

            try
            {
                // Makes the parser reject any document that contains a DOCTYPE declaration. A
                // parser without this feature throws, and the catch below lets parsing go on
                // without it.
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (ParserConfigurationException e)
            {
                // Not supported by this parser; external entities are still left unresolved below.
            }

            try
            {
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                // Any external entity that is still requested resolves to empty input, so the
                // parser reads nothing instead of fetching the named resource.
                documentBuilder.setEntityResolver(new EntityResolver()
                {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId)
                    {
                        return new InputSource(new StringReader(""));
                    }
                });
                // Reads the whole stream; malformed XML throws SAXException, which is caught below
                // and leaves the result false.
                Document        document        = documentBuilder.parse(inputStream);
                
                Element root = document.getDocumentElement();
                
                if(root == null)
                {
                    Log.d(TAG, "<root> not found");
                }
                else
                {
                    // ret stays false unless parseXml succeeds for the whole document.
                    if(parseXml(device, root) == true)
                    {
                        ret = true;
                    }
                }
            }
            catch (ParserConfigurationException e)
            {
                e.printStackTrace();
            }
            catch (SAXException e)
            {
                e.printStackTrace();
            }
            catch (DOMException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return ret;
    }
    
    /**
     * Checks the outer element before any content is read. The tag must be root in any letter
     * case, and the xmlns attribute must equal one exact namespace; any other value, including
     * none, gives false.
     */
    private boolean parseXml(final Device device, final Element root)
    {
        boolean ret = false;
        String strXmlns;

        if(!root.getTagName().equalsIgnoreCase("root"))
        {
            Log.d(TAG, String.format("<%s> not found", "root"));
        }
        else
        {
            strXmlns = root.getAttribute("xmlns");
            
            if(strXmlns == null)
            {
                Log.d(TAG, "xmlns not found");
            }
            else if(strXmlns.equals("urn:schemas-mi-com:device-1-0") == false)
            {
                Log.d(TAG, String.format("xmlns=%s not found", strXmlns));
            }
            else
            {
                // The version is checked before the device, so a document with an unsupported
                // version sets no field on the device.
                if (parseSpecVersion(root) == false)
                {
                    Log.d(TAG, "parseXmlSpecVersion failed");
                }
                else if (parseDevice(device, root) == false)
                {
                    Log.d(TAG, "parseXmlDevice failed");
                }
                else
                {
                    ret = true;
                } 
            }
        }
        return ret;
    }
    
    /**
     * Reads specVersion/major and specVersion/minor as integers after trimming. For example, " 1 "
     * and "0" pass, while major 1 with minor 1 is logged and rejected. A non-numeric value is
     * caught as NumberFormatException and also gives false.
     */
    public boolean parseSpecVersion(final Element root)
    {
        boolean ret = false;
      
        String strMajor;
        String strMinor;
        
        int    major;
        int    minor;
        
        Element element = XmlExt.getChild(root, "specVersion");
        
        if (element == null)
        {
            Log.d(TAG, String.format("<%s> not found", "specVersion"));
        }
        else
        {
            strMajor = XmlExt.getValue(element, "major");
            strMinor = XmlExt.getValue(element, "minor");
           
            if ((strMajor == null)
                    || (strMinor == null))
            {
                Log.d(TAG, String.format("<%s> or <%s> is null", "major", "minor"));
            }
            else
            {
                try {
                    major = Integer.valueOf(strMajor.trim());
                    minor = Integer.valueOf(strMinor.trim());
                    
                    if ((major == MAJOR)
                            && (minor == MINOR))
                    {
                        ret = true;
                    }
                    else
                    {
                        Log.d(TAG, String.format("%s=%d %s=%d", "major", major, "minor", minor));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Finds the device child of root, then sets each field in a fixed order: type, friendly name,
     * model name, model number, model description, manufacturer and manufacturer URL, and finally
     * the service list.
     */
    public boolean parseDevice(final Device device, final Element root)
    {
        boolean ret = false;
        
        Element e = XmlExt.getChild(root, "device");

        // The else-if chain stops at the first setter that returns false, so fields after it are
        // never set while fields before it stay on the device. What counts as invalid, including a
        // null value for a missing tag, is decided by each setter.
        if(e == null)
        {
            Log.d(TAG, String.format("<%s> not found", "device"));
        }
        else if(device.setType(XmlExt.getValue(e, "type")) == false)
        {
            Log.d(TAG, String.format("<%s>: invalid", "type"));
        }
        else if(device.setName(XmlExt.getValue(e, "friendlyName")) == false)
        {
            Log.d(TAG, String.format("<%s>: invalid", "friendlyName"));
        }
        else if(device.setModelName(XmlExt.getValue(e, "modelName")) == false)
        {
            Log.d(TAG, String.format("<%s>: invalid", "modelName"));
        }
        else if (device.setModelNumber(XmlExt.getValue(e, "modelNumber")) == false)
        {
            Log.d(TAG, String.format("<%s>: invalid", "modelNumber"));
        }
        else if (device.setModelDescription(XmlExt.getValue(e, "modelDescription")) == false)
        {
            Log.d(TAG, String.format("<%s>: invalid", "modelDescription"));
        }
        else if (device.setManufacturer(XmlExt.getValue(e, "manufacturer")) == false)
        {
            Log.d(TAG, String.format("<%s>: invalid", "manufacturer"));
        }
        else if (device.setManufacturerUrl(XmlExt.getValue(e, "manufacturerURL")) == false)
        {
            Log.d(TAG, String.format("<%s>: invalid", "manufacturerURL"));
        }
        else if (!parseServiceList(device, e))
        {
            Log.d(TAG, "parseXmlServiceList failed");
        }
        else
        {
            ret = true;
        }
        
        return ret;
    }
    
    /**
     * A missing serviceList fails the device, while a serviceList with no service entries succeeds
     * with none added.
     */
    private boolean parseServiceList(final Device device, final Element xmlDevice)
    {
        boolean ret = true;
        
        Element xmlServicelist = XmlExt.getChild(xmlDevice, "serviceList");
        Element xmlService;
        
        NodeList nodeServices;
        
        Service s;
        
        if(xmlServicelist != null)
        {
            // getElementsByTagName collects matching elements at any depth below serviceList, in
            // document order, not only its direct children.
            nodeServices = xmlServicelist.getElementsByTagName("service");
            
            for(int i = 0; i < nodeServices.getLength() ; ++i)
            {
                xmlService = (Element)nodeServices.item(i);
                
                s = parseService(xmlService);
                
                // Services are added one by one, so when a later service fails, the earlier ones
                // are already on the device and the loop stops there.
                if(s != null)
                {
                    device.addService(s);
                }
                else
                {
                    Log.d(TAG, "parseService failed");
                    ret = false;
                    break;
                }
            }
        }
        else
        {
            Log.d(TAG, String.format("<%s> not found", "serviceList"));
            ret = false;
        }
        return ret;
    }

    /**
     * Returns a filled Service, or null if its type is rejected or its property or action list
     * fails.
     */
    public Service parseService(final Element xmlService)
    {
        Service   service = new Service();
        String    str;
        String    name;
        String    description;
        
        // Type is checked first; a rejected type returns null before any name is read.
        str = XmlExt.getValue(xmlService, "type");
        
        if(service.setType(str) == false)
        {
            Log.d(TAG, String.format("<%s>: invalid", "type"));
            service = null;
        }
        else
        {
            // A name element sets both friendly and internal name. Only when it is absent are
            // friendlyName and internalName read, and each of those is optional here.
            name = XmlExt.getValue(xmlService, "name");
            if(name != null)
            {
                service.setFriendlyName(name);
                service.setInternalName(name);
            }
            else
            {
                str = XmlExt.getValue(xmlService, "friendlyName");
                
                if(str != null)
                {
                    service.setFriendlyName(str);
                }
                
                str = XmlExt.getValue(xmlService, "internalName");
                
                if(str != null)
                {
                    service.setInternalName(str);
                }
            }
            
            description = XmlExt.getValue(xmlService, "description");

            if(description != null)
            {
                service.setDescription(description);
            }
            
            // Both lists are required: a service without a propertyList or without an actionList
            // is returned as null.
            if(parsePropertyDefinitions(service, xmlService) == false)
            {
                Log.d(TAG, "parseXmlServicePropertyDefinitions failed");
                service = null;
            }
            else if (parseActions(service, xmlService) == false)
            {
                Log.d(TAG, "parseXmlServiceActions failed");
                service = null;
            }
        }
        return service;
    }

    /**
     * Adds each property definition in document order and stops at the first one that fails,
     * leaving earlier ones on the service.
     */
    private boolean parsePropertyDefinitions(final Service service, final Element xmlService)
    {
        boolean ret = true;
        
        Element                    xmlProperties = XmlExt.getChild(xmlService, "propertyList");
        Element                    xmlPropertyDefinition;
        PropertyDefinition         definition;
        NodeList                   nodeProperties;
        
        if(xmlProperties != null)
        {
            // Matches property elements at any depth under propertyList.
            nodeProperties = xmlProperties.getElementsByTagName("property");
            
            for(int i = 0; i < nodeProperties.getLength() ; ++i)
            {
                xmlPropertyDefinition = (Element)nodeProperties.item(i);
                
                definition = parsePropertyDefinition(xmlPropertyDefinition);
                
                if(definition != null)
                {
                    service.addPropertyDefinition(definition);
                }
                else
                {
                    Log.d(TAG, "parsePropertyDefinition failed");
                    ret = false;
                    break;
                }
            }
        }
        else
        {
            Log.d(TAG, String.format("<%s> not found", "propertyList"));
            ret = false;
        }
        
        return ret;
    }

    /**
     * eventList is required. Each event is parsed in document order, and the first failing event
     * ends the loop with false, leaving earlier events on the service.
     */
    private boolean parseEvents(final Service service, final Element xmlService)
    {
        boolean ret = true;
        
        Element    xmlEvents = XmlExt.getChild(xmlService, "eventList");
        Element    xmlEvent;
        Event      event;
        NodeList   nodeEvents;
         
        
        if(xmlEvents != null)
        {
            nodeEvents = xmlEvents.getElementsByTagName("event");
            
            for(int i = 0; i < nodeEvents.getLength() ; ++i)
            {
                xmlEvent = (Element)nodeEvents.item(i);
                
                event = parseEvent(xmlEvent);
                
                if(event != null)
                {
                    service.addEvent(event);
                }
                else
                {
                    Log.d(TAG, "parseEvent failed");
                    ret = false;
                    break;
                }
            }
        }
        else
        {
            Log.d(TAG, String.format("<%s> not found", "eventList"));
            ret = false;
        }
        
        return ret;
    }
    
    /**
     * An actionList with no action entries succeeds, but a missing actionList makes the service
     * null.
     */
    private boolean parseActions(final Service service, final Element xmlService)
    {
        boolean ret = true;
        
        Element eActionList = XmlExt.getChild(xmlService, "actionList");
        Element xmlAction;
        Action  action;
        NodeList nodeActions;
         
        if(eActionList != null)
        {
            nodeActions = eActionList.getElementsByTagName("action");
            
            for(int i = 0; i < nodeActions.getLength() ; ++i)
            {
                xmlAction = (Element)nodeActions.item(i);
                
                action = parseAction(xmlAction);
                
                if(action != null)
                {
                    service.addAction(action);
                }
                else
                {
                    Log.d(TAG, "parseAction failed");
                    ret = false;
                    break;
                }
            }
        }
        else
        {
            Log.d(TAG, String.format("<%s> not found", "actionList"));
            ret = false;
        }
        
        return ret;
    }


    
    /**
     * Builds one property definition. Attributes and names are optional, while a missing or
     * unknown dataType makes the whole definition null.
     */
    private PropertyDefinition parsePropertyDefinition(final Element xmlPropertyDefinition)
    {
        PropertyDefinition def = new PropertyDefinition();
        AllowedValueList   allowedValueList;
        AllowedValueRange  allowedValueRange;
        
        // get attribute
        {
            String booleanValue;
            // A boolean attribute becomes true only when its text is "true" in any letter case, as
            // Boolean.valueOf works; any other text sets false.
            booleanValue = xmlPropertyDefinition.getAttribute("gettable");
            
            if(booleanValue != null)
            {
                def.setGettable(Boolean.valueOf(booleanValue));
            }
            
            booleanValue = xmlPropertyDefinition.getAttribute("settable");
            
            if(booleanValue != null)
            {
                def.setSettable(Boolean.valueOf(booleanValue));
            }
           
            booleanValue = xmlPropertyDefinition.getAttribute("notifiable");
            
            if(booleanValue != null)
            {
                def.setNotifiable(Boolean.valueOf(booleanValue));
            }
        }
        
        // get friendlyName and internalName
        {
            String name;
            String str;
            
            // Same naming rule as for services: name fills both names. Otherwise friendlyName and
            // internalName are read separately, and both may be absent.
            name = XmlExt.getValue(xmlPropertyDefinition, "name");
            if(name != null)
            {
                def.setFriendlyName(name);
                
                def.setInternalName(name);
            }
            else
            {
                str = XmlExt.getValue(xmlPropertyDefinition, "friendlyName");
                
                if(str != null)
                {
                    def.setFriendlyName(str);
                }
                
                str = XmlExt.getValue(xmlPropertyDefinition, "internalName");
                
                if(str != null)
                {
                    def.setInternalName(str);
                }
            }
        }
        
        // get description
        {
            String des;
            
            des = XmlExt.getValue(xmlPropertyDefinition, "description");
            
            if(des != null)
            {
                def.setDescription(des);
            }
        }
        
        // get dataType
        {
            // The data type must be known before the allowed values, because each range bound and
            // list value is converted with it.
            String       typeValue = XmlExt.getValue(xmlPropertyDefinition, "dataType");
            DataType     dataType;
            
            if (typeValue == null)
            {
                Log.d(TAG, String.format("<%s> is null", "dataType"));
                def = null;
            }
            else if ((dataType = DataType.create(typeValue)) == null)
            {
                Log.d(TAG, String.format("dataType: %s is invalid", typeValue));
                def = null;
            }
            else
            {
                def.setDataType(dataType);
                
                // this is optional
                {
                    Element eAllowedValueRange;
                    
                    // A range missing minimum or maximum gets null back from
                    // parseAllowedValueRange, and that null is still passed to
                    // setAllowedValueRange.
                    eAllowedValueRange = XmlExt.getChild(xmlPropertyDefinition, "allowedValueRange");
                    
                    if(eAllowedValueRange != null)
                    {
                       allowedValueRange = parseAllowedValueRange(dataType, eAllowedValueRange);
                       def.setAllowedValueRange(allowedValueRange);
                    }
                }
                // this is optional
                {
                    Element eAllowedValueList;
                    
                    // Both a range and a list may be set on the same definition; nothing here
                    // makes them exclusive.
                    eAllowedValueList = XmlExt.getChild(xmlPropertyDefinition, "allowedValueList");
                    
                    if(eAllowedValueList != null)
                    {
                       allowedValueList = parseAllowedValueList(dataType, eAllowedValueList);
                       def.setAllowedValueList(allowedValueList);
                    }
                }
            }
        }
        
       return def;
    }
    
    /**
     * Like parseAction, an event needs either name or both friendlyName and internalName. Unlike
     * parseAction, one bad argument discards the whole event rather than keeping the arguments
     * before it.
     */
    private Event parseEvent(final Element xmlEvent)
    {
        Event   event = new Event();
        String  name;
        String  str;
        Argument argument;
        Element  xmlArgumentList;
        Element  xmlArg;
        
        {
            // Description is optional; whatever getValue returns for a missing tag is stored as
            // is.
            event.setDescription(XmlExt.getValue(xmlEvent,"description"));
            
            name = XmlExt.getValue(xmlEvent,"name");
            if(name != null)
            {
                event.setFriendlyName(name);
                event.setInternalName(name);
            }
            else
            {
                str = XmlExt.getValue(xmlEvent, "friendlyName");
                if(str == null)
                {
                    Log.d(TAG, String.format("<%s> not found", "friendlyName"));
                    event = null;
                }
                else
                {
                    event.setFriendlyName(str);
                    str = XmlExt.getValue(xmlEvent, "internalName");
                    
                    if(str == null)
                    {
                        // internalName is null
                        Log.d(TAG, String.format("<%s> not found", "internalName"));
                        event = null;
                    }
                    else
                    {
                        event.setInternalName(str);
                    }
                }
            }
        }
        // Arguments are read only for an event that kept its names; a missing argumentList leaves
        // the event with no arguments.
        if (event != null)
        {
            xmlArgumentList = XmlExt.getChild(xmlEvent, "argumentList");
            if(xmlArgumentList != null)
            {
                NodeList nodeList = xmlArgumentList.getElementsByTagName("argument");
                for(int i = 0; i < nodeList.getLength() ; ++i)
                {
                xmlArg   = (Element)nodeList.item(i);
                
                argument = parseArgument(xmlArg);
                if(argument != null)
                {
                    event.addArgument(argument);
                }
                else
                {
                    Log.d(TAG, "parseArgument failed");
                    event = null;
                    break;
                }
                }
            }
        }
        
       return event;
    }
    
    /**
     * Returns null when name or relatedProperty is missing; direction falls back to IN when
     * absent.
     */
    private Argument parseArgument(Element xmlArgument)
    {
        Argument    arg = new Argument();
        String      str;
        
        {
            // A present direction is passed through as text, so its validation is left to
            // Argument.setDirection(String).
            str = XmlExt.getValue(xmlArgument, "direction");
            if(str != null)
            {
                arg.setDirection(str);
            }
            else
            {
                arg.setDirection(Argument.Direction.IN);
            }
        }
        
        {
            str = XmlExt.getValue(xmlArgument, "name");
            if (str == null)
            {
                Log.d(TAG, String.format("<%s> is null", "name"));
                arg = null;
            }
            else
            {
                arg.setName(str);
                str = XmlExt.getValue(xmlArgument, "relatedProperty");
                if(str == null)
                {
                    Log.d(TAG, String.format("<%s> is null", "relatedProperty"));
                    arg = null;
                }
                else
                {
                    arg.setRelatedProperty(str);
                }
            }
        }
        
        return arg;
    }
    
    /**
     * Needs name, or both friendlyName and internalName, or returns null; the argumentList is
     * optional.
     */
    private Action parseAction(Element xmlAction)
    {
        Action   action = new Action();
        String   name;
        String   str;
        Element  xmlArgumentList;
        Element  xmlArg;
        Argument argument;
        {
            action.setDescription(XmlExt.getValue(xmlAction,"description"));
            
            name = XmlExt.getValue(xmlAction,"name");
            if(name != null)
            {
                action.setFriendlyName(name);
                action.setInternalName(name);
            }
            else
            {
                str = XmlExt.getValue(xmlAction, "friendlyName");
                if(str == null)
                {
                    Log.d(TAG, String.format("<%s> not found", "friendlyName"));
                    action = null;
                }
                else
                {
                    action.setFriendlyName(str);
                    str = XmlExt.getValue(xmlAction, "internalName");
                    
                    if(str == null)
                    {
                        // internalName is null
                        Log.d(TAG, String.format("<%s> not found", "internalName"));
                        action = null;
                    }
                    else
                    {
                        action.setInternalName(str);
                    }
                }
            }
        }
        // Arguments are parsed only for an action that kept its names.
        if (action != null)
        {
            xmlArgumentList = XmlExt.getChild(xmlAction, "argumentList");
            if(xmlArgumentList != null)
            {
                NodeList nodeList = xmlArgumentList.getElementsByTagName("argument");
                for(int i = 0; i < nodeList.getLength() ; ++i)
                {
                xmlArg   = (Element)nodeList.item(i);
                
                argument = parseArgument(xmlArg);
                if(argument != null)
                {
                    action.addArgument(argument);
                }
                else
                {
                    // the action is kept with the arguments parsed so far
                    Log.d(TAG, "parseArgument failed");
                    break;
                }
                }
            }
        }
        
        return action;
    }
    
    /**
     * Converts each allowedValue's text with the data type and appends it in document order. An
     * allowedValueList with no entries gives an empty list, not null.
     */
    private AllowedValueList parseAllowedValueList(final DataType dataType, final Element element)
    {
        AllowedValueList list = new AllowedValueList(dataType);
        
        Element  eAllowedValue;
        Object   v;
        NodeList argumentList;
        String value;
        
        argumentList = element.getElementsByTagName("allowedValue");
        
        for(int i = 0 ; i < argumentList.getLength(); ++i)
        {
            eAllowedValue = (Element)argumentList.item(i);
            
            // getTextContent returns the text untrimmed, so any whitespace around the value
            // reaches dataType.valueOf.
            value = eAllowedValue.getTextContent();
            
            v = dataType.valueOf(value);
            
            list.appendAllowedValue(v);
        }
        
        return list;
    }
    
    /**
     * Needs both minimum and maximum; with either missing, it returns null without converting
     * anything.
     */
    private AllowedValueRange parseAllowedValueRange(DataType dataType, Element element)
    {
        AllowedValueRange range = null;
        
        String strMin;
        String strMax;
        
        Object min;
        Object max;
        
        strMin = XmlExt.getValue(element, "minimum");
        strMax = XmlExt.getValue(element, "maximum");
        
        if((strMin != null) && (strMax != null))
        {
            min = dataType.valueOf(strMin);
            max = dataType.valueOf(strMax);
            
            // Both bounds are converted with the same data type before the range is created; no
            // ordering of min and max is checked here.
            range = AllowedValueRange.create(dataType, min, max);
        }
        
        return range;
    }
}
