package com.selvolor.dbengine.model;

import com.selvolor.dbengine.util.Utilities;

import java.io.Serializable;

/**
 * Subclasses inherit Serializable, so every non-transient field they add must hold serializable
 * values.
 */
public class BasicInfo implements Serializable {
  // Creates an instance of the given class; when bInitial is set its fields are initialised by Utilities.
  public static Object getInstance(Class p, boolean bInitial)
  {
    try {
      // Needs a public no-argument constructor; any failure here or in initialisation prints the
      // trace and yields null.
      Object obj=p.newInstance();
      if (bInitial) {
        Utilities.initialObject(obj);
      }
      return obj;
    } catch(Exception e) {
       e.printStackTrace();
    }
    return null;
  }

}
