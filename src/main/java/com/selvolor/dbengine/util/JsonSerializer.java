/*
 * Turns objects into JSON text, and into a simple XML form, by reflection. The Writer and
 * PrintStream overloads of serialize share one layout: a chain of type tests picks a branch, and
 * arrays and objects recurse back into the same overload, so nested values are written depth first
 * into one sink. The bGetMethod flag chooses whether objects are read through bean getters or
 * through public fields, and the flag is passed unchanged down the recursion. serialize2 and
 * getObjectXml read only public fields, and they mask or reformat two field names before writing.
 * encode supplies the escaping for JSON names and values.
 */
package com.selvolor.dbengine.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JsonSerializer {

   /*
    * Convert an object to its JSON representation. Properties are read through their public get-functions and serialized as "property_name" : value pairs.
    */
   static public String serialize(Object obj) {
      // Always reads objects through getters and collects the text in a StringWriter; on
      // IOException the caller gets null instead of partial text.
      try {
         StringWriter out = new StringWriter();
         serialize(out, obj, true);
         return out.toString();
      }
      catch (IOException ex) {
         return null;
      }
   }
   
   static public String serialize2(Object obj) {
	      // Each public field, inherited ones included, becomes a "name":"value" pair, and every
	      // value is quoted, so numbers and booleans also come out as JSON strings.
	      StringBuffer out = new StringBuffer();
	      out.append("{");
	      // A null object skips the loop, so the result is "{}".
	      if (obj != null)  {
	         Field[] fields = obj.getClass().getFields();
		     boolean before = true;
		     for (int i = 0; i < fields.length; ++i) {
		    	   String name = fields[i].getName();
		           String s = Utilities.getValue(Utilities.getFieldObjectValue(fields[i], obj, true));
			       // Names are matched ignoring case, so "password" and "PASSWORD" are both
			       // replaced by the fixed placeholder.
			       if (  name.equalsIgnoreCase("Password"))  {
			    	    s = "xxxxxx";
			       }
			       else if ( name.equalsIgnoreCase("ExpiredDate"))  {
			    	   // 19 is the length of the "yyyy-MM-dd HH:mm:ss" pattern, so null or shorter
			    	   // values are kept as they are and longer ones are rewritten to the "MMM d,
			    	   // yyyy" pattern.
			    	   if ( s != null && s.length() >= 19)
			    		   s = Utilities.convertDate2("yyyy-MM-dd HH:mm:ss", "MMM d, yyyy", s);
			       }
			       // The before flag puts a comma ahead of every pair except the first.
			       if ( before == false)  {
		    		   out.append(",");
		    	   }
			       before = false; 
		    	   out.append("\"");
		           out.append(encode(name));
		           out.append("\":");
		    	   out.append("\"");
		           out.append(encode(s));
		    	   out.append("\"");
		           
		     }
	      }
	      out.append("}");
	      return out.toString();
   }

   /**
    * The branch order matters. Float and Double must be tested before the generic Number branch so
    * that NaN and infinite values are caught; those are written as null.
    */
   static public void serialize(Writer out, Object obj, boolean bGetMethod) throws IOException {
      // Null at any depth (the top level, an array element or a property value) is written as the
      // bare literal null.
      if (obj == null)
         out.write("null");
      else
      {
         Class<?> theClass = obj.getClass();
         if (obj instanceof Boolean) {
            Boolean b = (Boolean) obj;
            out.write(b.booleanValue() ? "true" : "false");
         }
         else if (obj instanceof Character) {
            // A Character is written between single quotes, and encode escapes any single quote
            // inside it.
            Character c = (Character) obj;
            out.write("'");
            out.write(encode(c.toString()));
            out.write("'");
         }
         else if (obj instanceof Float) {
            Float f = (Float) obj;
            // For example, Float.NaN is written as null and 1.5f as 1.5.
            out.write(!f.isNaN() && !f.isInfinite() ? obj.toString() : "null");
         }
         else if (obj instanceof Double) {
            Double d = (Double) obj;
            out.write(!d.isNaN() && !d.isInfinite() ? obj.toString() : "null");
         }
         else if (obj instanceof Number) {
            // Integer, Long, BigDecimal and other Number types are written unquoted in their
            // toString form.
            out.write(obj.toString());
         }
         else if (obj instanceof String) {
            String s = (String) obj;
            out.write("\"");
            out.write(encode(s));
            out.write("\"");
         }
         else if (theClass.isArray()) {
            // Array reads arrays of references and of primitives alike; primitives come back boxed.
            int nLength = Array.getLength(obj);
            // The same before flag pattern separates array elements with commas.
            boolean before = true;
            out.write("[");
            for (int i = 0; i < nLength; i++) {
               if (before == false)
                  out.write(",");
               before = false;
               // Elements recurse with the same flag, so nested arrays nest in the output: int[][]
               // {{1,2},{3}} gives [[1,2],[3]], because each inner int[] takes this branch again
               // and each boxed int takes the Number branch.
               serialize(out, Array.get(obj, i), bGetMethod);
            }
            out.write("]");
         }
         else if (bGetMethod)
         {
            try {
               // Passing Object.class as the stop class leaves out properties declared on Object,
               // so getClass() does not produce a "class" entry. If introspection fails, the catch
               // below swallows it before the opening brace is written, and this object adds no
               // output.
               BeanInfo beanInfo = Introspector.getBeanInfo(theClass, java.lang.Object.class);
               PropertyDescriptor[] properties = beanInfo.getPropertyDescriptors();
               boolean before = true;
               out.write("{");
               for (int i = 0; i < properties.length; i++) {
                  try {
                     PropertyDescriptor property = properties[i];
                     Method getter = property.getReadMethod();
                     // A write-only property has no getter and is left out.
                     if (getter == null)
                        continue;
                     String name = property.getName();
                     // The getter runs before anything is written for this property, so when it
                     // throws, the catches below drop the property without leaving a stray comma
                     // or name.
                     Object value = getter.invoke(obj, null);
                     if (before == false)
                        out.write(",");

                     before = false;
                     out.write("\"");
                     out.write(encode(name));
                     out.write("\":");
                     // Only reflection failures are caught per property; an IOException from this
                     // recursive write still propagates to the caller.
                     serialize(out, value, bGetMethod);
                  }
                  catch (InvocationTargetException ITEx) {
                  }
                  catch (IllegalArgumentException IAEx) {
                  }
                  catch (IllegalAccessException IAEx) {
                  }
                  catch (SecurityException SEx) {
                  }
               }
               out.write("}");
            }
            catch (IntrospectionException ex) {
            }
         }
         else {
	            // Without getters, each public field value is fetched as a String through
	            // Utilities.getFieldObjectValue, so every field comes out as a quoted JSON string
	            // or as null.
	            Field[] fields = obj.getClass().getFields();
				boolean before = true;
				out.write("{");
				for (int i = 0; i < fields.length; i++ )  {
					String name = fields[i].getName();
					 String s = Utilities.getFieldObjectValue(fields[i], obj, true);
					 if ( before == false)  {
					    	 out.write(",");
					 }
					 before = false; 
					    out.write("\"");
					    out.write(encode(name));
					    out.write("\":");
					    serialize(out, s, bGetMethod);
		    		
				   }
				   out.write("}");
         }
      }
   }

   /**
    * Mirrors the Writer overload branch for branch but prints to a PrintStream, so any change to
    * the JSON layout has to be made in both.
    */
   static public void serialize(PrintStream out, Object obj, boolean bGetMethod) throws IOException {
      if (obj == null)
         out.print("null");
      else
      {
         Class<?> theClass = obj.getClass();
         if (obj instanceof Boolean) {
            Boolean b = (Boolean) obj;
            out.print(b.booleanValue() ? "true" : "false");
         }
         else if (obj instanceof Character) {
            Character c = (Character) obj;
            out.print("'");
            out.print(encode(c.toString()));
            out.print("'");
         }
         else if (obj instanceof Float) {
            Float f = (Float) obj;
            out.print(!f.isNaN() && !f.isInfinite() ? obj.toString() : "null");
         }
         else if (obj instanceof Double) {
            Double d = (Double) obj;
            out.print(!d.isNaN() && !d.isInfinite() ? obj.toString() : "null");
         }
         else if (obj instanceof Number) {
            out.print(obj.toString());
         }
         else if (obj instanceof String) {
            String s = (String) obj;
            out.print("\"");
            out.print(encode(s));
            out.print("\"");
         }
         else if (theClass.isArray()) {
            int nLength = Array.getLength(obj);
            boolean before = true;
            out.print("[");
            for (int i = 0; i < nLength; i++) {
               if (before == false)
                  out.print(",");
               before = false;
               serialize(out, Array.get(obj, i), bGetMethod);
            }
            out.print("]");
         }
         else if (bGetMethod)
         {
            try {
               BeanInfo beanInfo = Introspector.getBeanInfo(theClass, java.lang.Object.class);
               PropertyDescriptor[] properties = beanInfo.getPropertyDescriptors();
               boolean before = true;
               out.print("{");
               for (int i = 0; i < properties.length; i++) {
                  try {
                     PropertyDescriptor property = properties[i];
                     Method getter = property.getReadMethod();
                     if (getter == null)
                        continue;
                     String name = property.getName();
                     Object value = getter.invoke(obj, null);
                     if (before == false)
                        out.print(",");

                     before = false;
                     out.print("\"");
                     out.print(encode(name));
                     out.print("\":");
                     serialize(out, value, bGetMethod);
                  }
                  catch (InvocationTargetException ITEx) {
                  }
                  catch (IllegalArgumentException IAEx) {
                  }
                  catch (IllegalAccessException IAEx) {
                  }
                  catch (SecurityException SEx) {
                  }
               }
               out.print("}");
            }
            catch (IntrospectionException ex) {
            }
         }
         else {
	            Field[] fields = obj.getClass().getFields();
				boolean before = true;
				out.print("{");
				for (int i = 0; i < fields.length; i++ )  {
					String name = fields[i].getName();
					 String s = Utilities.getFieldObjectValue(fields[i], obj, true);
					 if ( before == false)  {
					    	 out.print(",");
					 }
					 before = false; 
					    out.print("\"");
					    out.print(encode(name));
					    out.print("\":");
					    serialize(out, s, bGetMethod);
		    		
				   }
				   out.print("}");
         }
      }
   }

   /*
    * Convert an object's public fields to an XML representation. Fields whose names start with "m_" are skipped.
    */
   static public String getObjectXml(Object o) {
		// The class name is the last part of the class's full name. For example, "a.b.Foo" gives
		// "Foo".
		String sObjectName = o.getClass().getName();
	    int nStart = sObjectName.lastIndexOf(".");
	    int nEnd   = sObjectName.length();

	    StringBuffer sbXml = new StringBuffer("<object_data class=\"" + sObjectName.substring(nStart+1, nEnd) + "\">\n");
	    	Field[] fields = o.getClass().getFields();
			for (int i = 0; i < fields.length; i++ )  {
				String name = fields[i].getName();
		        if ( name.startsWith("m_") )   // Ignore local variables
		        	continue;
				String fType = fields[i].getType().getName();
				// For example, "java.lang.String" gives "String"; a primitive type such as "int"
				// has no dot, so lastIndexOf returns -1 and substring(0) keeps "int".
				int nIndex = fType.lastIndexOf(".");
				String s = Utilities.getValue(Utilities.getFieldObjectValue(fields[i], o, true));
		        // Applies the same masking and date rule as serialize2.
		        if ( name.equalsIgnoreCase("Password"))  {
		      	   s = "xxxxxx";
		        }
		       else if ( name.equalsIgnoreCase("ExpiredDate"))  {
		      	   if ( s != null && s.length() >= 19)
		      		    s = Utilities.convertDate2("yyyy-MM-dd HH:mm:ss", "MMM d, yyyy", s);
		       }
				// Markup characters in the value are written as entities.
				s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				// Field names are used as element names as they are, and each element goes on its
				// own line, indented by one space.
				sbXml.append(" <" + name + " type=\"" + fType.substring(nIndex+1) + "\">" + s + "</" + name + ">\n");
			}
		    sbXml.append("</object_data>\n");
		    return sbXml.toString();
   }


   /**
    * Encode a string for representation as a JSON string. Note that this should only be called when the string is value or element name.
    */
   static String encode(String s) {
      StringBuffer sb = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); ++i) {
         char c = s.charAt(i);
         try {
            // A double quote, a single quote and a backslash each get a backslash prefix; any
            // other character at or above the control limit, non-ASCII included, is copied
            // unchanged.
            if (c == '"')
               sb.append("\\\"");
            else if (c == '\'')
               sb.append("\\'");
            else if (c == '\\')
               sb.append("\\\\");
            else if (c < '\u001f') {
               sb.append("\\u");
               sb.append(Character.forDigit((c >> 12) & 0xF, 16));
               sb.append(Character.forDigit((c >>  8) & 0xF, 16));
               sb.append(Character.forDigit((c >>  4) & 0xF, 16));
               sb.append(Character.forDigit((c >>  0) & 0xF, 16));
            }
            else
               sb.append(c);
         }
         catch (Exception ex) {
         }
      }
      return sb.toString();
   }

}
