/*
 * Reflection helpers that look up fields, methods and interfaces by walking a class and its
 * superclasses, and that map type names to Class objects. The static table primitiveClasses_ is
 * filled once when the class loads. It is shared by findMethod with a loader and by
 * isJavaPrimitive, so a name such as "int" or "java.lang.String" resolves without a class loader.
 * Lookups that walk the hierarchy return null when nothing matches, while findMethod with a loader
 * lets the reflection exceptions reach the caller.
 */
package com.adobe.coldfusion.connector.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class ClassUtil {
    /**
     * Maps type names to classes: the eight primitive names such as "int", their wrapper class
     * names such as "java.lang.Integer", and the names of Date and String; filled by the static
     * block at the end.
     */
    private static Hashtable primitiveClasses_ = new Hashtable();

    /**
     * Searches declared fields, private ones included, from c upward, so a field in a subclass
     * hides a same-named one above it; returns null if no class in the chain declares the name or
     * if c is null.
     */
    public static Field getField( Class c, String name ) {
        while (c != null) {
            try {
            	
                return c.getDeclaredField( name );
                
            }catch(NoSuchFieldException e){
                c = c.getSuperclass();
            }
        }
        // not found
        return null;
    }

    /**
     * Same upward walk for declared methods; argClasses must match the declared parameter types
     * exactly, and the lowest class declaring a match wins.
     */
    public static Method getMethod( Class c, String name, Class[] argClasses ) {
        while (c != null) {
            try {
                return c.getDeclaredMethod( name, argClasses );
            } 
            catch( NoSuchMethodException e ){
                c = c.getSuperclass();
            }
        }
        // not found
        return null;
    }

    /**
     * Collects the declared fields of the class and its superclasses. When instanceFieldsOnly
     * is set, static and final fields are skipped, transient fields are kept only if
     * addTransients is set, and fields must be assignable to fieldType (if given).
     */
    public static Field[] getFields( Class theClass, Class fieldType, boolean addTransients,
                                     boolean instanceFieldsOnly ) {
        ArrayList arrList = new ArrayList();

        Class currentClass = theClass;
        while (currentClass != null) {
            Field[] fields = currentClass.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                if ( instanceFieldsOnly ) {
                    int modifiers = fields[i].getModifiers();
                    if ( Modifier.isStatic( modifiers ) ) continue;
                    if ( Modifier.isFinal( modifiers ) ) continue;
                    if ( !addTransients ) {
                        if ( Modifier.isTransient( modifiers ) ) continue;
                    }
                    if ( fieldType == null ) {
                        arrList.add( fields[i] );
                    }
                    else
                    if ( fieldType.isAssignableFrom( fields[i].getType() ) ) {
                        arrList.add( fields[i] );
                    }
                }
                else {
                    // Without instanceFieldsOnly every declared field is kept, static and final
                    // ones included, and neither fieldType nor addTransients is checked.
                    arrList.add( fields[i] );
                }
            }
            currentClass = currentClass.getSuperclass();
        }
        Field[] fieldArray = (Field[])arrList.toArray( new Field[arrList.size()] );
        // Marked accessible as one batch so callers can read and write private fields directly.
        AccessibleObject.setAccessible( fieldArray, true );
        return fieldArray;
    }

    /**
     * Unlike getMethod above, finds only public methods, inherited ones included, and turns a
     * missing method into null.
     */
    public static Method findMethod( Class theClass, String methodName, Class[] parameterTypes ) {
        try {
            return theClass.getMethod( methodName, parameterTypes );
        } catch( NoSuchMethodException ex ) {
            return null;
        }
    }

    /**
     * Each entry is a type name: names in primitiveClasses_ map straight to their class, and any
     * other entry is cast to String and loaded through loader. For example {"int",
     * "java.lang.String"} yields int.class and String.class without touching the loader. A null
     * parameterTypes leaves parameters null, which getMethod treats as no parameters.
     */
    public static Method findMethod( Class theClass, String methodName, Object[] parameterTypes,
                                     ClassLoader loader ) throws ClassNotFoundException, NoSuchMethodException {
        Class[] parameters = null;

        if( parameterTypes != null ) {
            parameters = new Class[parameterTypes.length];
            for( int i = 0; i < parameters.length; i++ ) {
                Object objName = parameterTypes[i];
                if( primitiveClasses_.containsKey( objName ) ) {
                    parameters[i] = (Class)primitiveClasses_.get( objName );
                }
                else {
                    parameters[i] = loader.loadClass( (String)objName );
                }
            }
        }
        return theClass.getMethod( methodName, parameters );
    }

    /**
     * Strips the package from the binary name, e.g. "java.util.Date" gives "Date" and a nested
     * "a.B$C" gives "B$C".
     */
    public static String getClassName( Class theClass ) {
        String className = theClass.getName();
        int dotIndex = className.lastIndexOf( '.' );
        if( dotIndex >= 0 ) {
            return className.substring( dotIndex + 1 );
        }
        else {
            return className;
        }
    }

    /**
     * Gathers the interfaces named directly by clazz and by each superclass, stopping at the first
     * superclass whose name equals upTo's, which adds nothing itself. Interfaces extended by the
     * collected interfaces are not added, repeats are kept once, and a null clazz gives an empty
     * array.
     */
    public static Class[] getAllClassInterfacesUpTo( Class clazz, Class upTo ) {
        Class[] interfaces = null;
        ArrayList vec = new ArrayList();
        Class superclass = null;
        if( clazz != null ) {
            interfaces = clazz.getInterfaces();
            for( int i = 0; i < interfaces.length; i++ ) {
                if( vec.contains( interfaces[i] ) == false ) {
                    vec.add( interfaces[i] );
                }
            }

            superclass = clazz.getSuperclass();
            // Compared by name, so a same-named class from another loader also ends the walk.
            while( superclass != null && superclass.getName().equals( upTo.getName() )== false ) {
                interfaces = superclass.getInterfaces();
                for( int i = 0; i < interfaces.length; i++ ) {
                    if( vec.contains( interfaces[i] ) == false ) {
                        vec.add( interfaces[i] );
                    }
                }
                superclass = superclass.getSuperclass();
            }
        }

        Class[] ret;

        ret = new Class[vec.size()];

        vec.toArray( ret );
        return ret;
    }

    /**
     * True for any name in primitiveClasses_, so wrapper names, "java.util.Date" and
     * "java.lang.String" count as well as "int".
     */
    public static boolean isJavaPrimitive( String type ) {
		return (primitiveClasses_.get( type ) != null);
	}

    /**
     * Only clazz's own name and its collected interface names are matched; superclass names never
     * are.
     */
    public static boolean implementsType( String interfaceName, Class clazz ) {
        if( interfaceName.equals( clazz.getName() ) == true ) {
            return true;
        }

        Class[] interfaces = getAllClassInterfaces( clazz );
        for( int i = 0; i < interfaces.length; i++ ) {
            if( interfaces[i].getName().equals( interfaceName ) == true ) {
                return true;
            }
        }
        return false;
    }

    public static Class[] getAllClassInterfaces( Class clazz ) {
        return getAllClassInterfacesUpTo( clazz, Object.class );
    }

    /**
     * Each leading '[' adds "[]", then a primitive type code or an "L...;" element name is
     * expanded: "[[I" gives "int[][]" and "[Ljava.lang.String;" gives "java.lang.String[]". A
     * non-array name such as "java.lang.String" falls to the default case unchanged.
     */
    public static String getArrayClassType( Class c ){
        String brackets = new String();
        String name = c.getName();
        while ( name.startsWith( "[" ) ){
            brackets += "[]";
            name = name.substring( 1 );
        }
        
        char ch = name.charAt( 0 );
        switch( ch ) {
            case 'Z' : name = "boolean";
                       break;
            case 'B' : name = "byte";
                       break; 
            case 'C' : name = "char";
                       break; 
            case 'S' : name = "short";
                       break; 
            case 'I' : name = "int";
                       break; 
            case 'F' : name = "float";
                       break; 
            case 'J' : name = "long";
                       break;
            case 'D' : name = "double";
                       break;
            case 'L' : name = name.substring( 1, name.length() - 1 );
                       break;
            default : break;
        }
        return name + brackets.toString();
    }

    static {
            // Registering both the primitive name from TYPE and the wrapper's name lets lookups
            // succeed with either form.
            primitiveClasses_.put( Character.TYPE.getName(), Character.TYPE );
            primitiveClasses_.put( Boolean.TYPE.getName(), Boolean.TYPE );
            primitiveClasses_.put( Byte.TYPE.getName(), Byte.TYPE );
            primitiveClasses_.put( Integer.TYPE.getName(), Integer.TYPE ) ;
            primitiveClasses_.put( Long.TYPE.getName(), Long.TYPE );
            primitiveClasses_.put( Short.TYPE.getName(), Short.TYPE );
            primitiveClasses_.put( Float.TYPE.getName(), Float.TYPE );
            primitiveClasses_.put( Double.TYPE.getName(), Double.TYPE );
            primitiveClasses_.put( Character.class.getName(), Character.class );
            primitiveClasses_.put( Boolean.class.getName(), Boolean.class );
            primitiveClasses_.put( Byte.class.getName(), Byte.class );
            primitiveClasses_.put( Integer.class.getName(), Integer.class ) ;
            primitiveClasses_.put( Long.class.getName(), Long.class );
            primitiveClasses_.put( Short.class.getName(), Short.class );
            primitiveClasses_.put( Float.class.getName(), Float.class );
            primitiveClasses_.put( Double.class.getName(), Double.class );
            primitiveClasses_.put( Date.class.getName(), Date.class );
            primitiveClasses_.put( String.class.getName(), String.class );
    }
}
