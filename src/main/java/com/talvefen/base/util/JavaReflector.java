/*
 * Wraps Java reflection so callers can build objects and call methods by name without handling
 * checked exceptions. Each entry point defaults a null argument array to empty and, when no types
 * are given, infers them from the arguments' runtime classes through getTypes. Lookups first try
 * the exact JDK lookup, then scan the candidates with matchParamTypes, which pairs primitives with
 * their wrappers and accepts assignable reference types. Failures are logged or swallowed, and the
 * caller gets null, the same value a void or null-returning target yields.
 */
package com.talvefen.base.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Used for performing all Java Reflection requirements.
 */
public class JavaReflector 
{
    private static Logger logger = Logger.getLogger( JavaReflector.class );

    public JavaReflector()
    {
    }
    
    /**
     * Calls the public no-argument constructor, since both null arrays default to empty.
     */
    public static Object callClassConstructor( Class theClass )
    {
        return callClassConstructor( theClass, null, null );
    }
    
    /**
     * An unknown class name makes getClass return null; getClassConstructor's catch-all then turns
     * the failed lookup into null, so this returns null instead of throwing.
     */
    public static Object callClassConstructor( String className )
    {
        // Create the class reference...
        Class theClass = getClass( className );
        
    /* Return the constructor results...
	 */ return callClassConstructor( theClass, null, null );
    }
    
    /**
     * Params must be defaulted before the types are inferred, because getTypes reads params.length
     * and would fail on null.
     */
    public static Object callClassConstructor( Class theClass, Class[] paramTypes, Object[] params )
    {
        Object retObj =  null;
        
        // If the parameters have not been set default the value...
        if( params == null ) params = new Object[0];
        if( paramTypes == null ) paramTypes = getTypes( params );
        
        // Get the constructor reference of the class to     call...
        Constructor constructor = getClassConstructor( theClass, paramTypes );
        // A null constructor means no public constructor matched, and null is returned with
        // nothing logged.
        if( constructor != null )
        	try
        	{
        		retObj =     constructor.newInstance( params );
        	} 
        	catch(     InvocationTargetException ite ) { 
        		logger.error( ite ); 
        		// The wrapped exception is logged as well, because it holds the real failure
        		// thrown inside the constructor.
        		logger.error( ite.getTargetException() );
        	} 
        	catch(     IllegalArgumentException iae ) { logger.error( iae ); }
        	catch( InstantiationException ie ) { logger.error( ie ); }
        	catch( IllegalAccessException iae ) { logger.error( iae ); }
        /* Return the results...
		 */ return retObj;
    }
    
    /**
     * Types are inferred from the arguments, so a null argument counts as Object and only fits a
     * parameter declared as Object.
     */
    public static Object callClassConstructor( Class theClass, Object[] params )
    {
        return callClassConstructor( theClass, null, params );
    }
    
    public static Object callClassMethod( String methodName, Object theObject )
    {
        return callClassMethodInternal( methodName, theObject, null, null, false );
    }
    
    /**
     * Type names are resolved with Class.forName, so they must be fully qualified class names;
     * primitive names such as "int" do not resolve that way.
     */
    public static Object callClassMethod( String methodName, Object theObject, String [] paramTypes, Object[] params)
    {
    	if(paramTypes == null) {
    		return (callClassMethodInternal( methodName, theObject, null, params, false ));
    	}
		Class [] paramClasses = new Class [paramTypes.length];
    	for ( int i = 0; i < paramTypes.length; i++ ){
    		paramClasses[i] = getClass(paramTypes[i]);
    	}
    	return (callClassMethodInternal( methodName, theObject, paramClasses, params, false ));
    }
    
    public static Object callClassMethod( String methodName, Object theObject, Class[] paramTypes, Object[] params )
    {
        return callClassMethodInternal( methodName, theObject, paramTypes, params, false );
    }
    
    public static Object callClassMethod( String methodName, Object theObject, Object[] params)
    {
        return callClassMethodInternal( methodName, theObject, null, params, false );
    }
    
    public static Object callClassMethod( String methodName, Object theObject, Class[] paramTypes, Object[] params, boolean includeNonPublic )
    {
        return callClassMethodInternal( methodName, theObject, paramTypes, params, includeNonPublic );
    }
    
    
    /**
     * theObject must be non-null, because its runtime class is read outside any try block. Using
     * the runtime class lets a subclass's methods be found even when the caller holds a supertype
     * reference.
     */
    private static Object callClassMethodInternal( String methodName, Object theObject, Class[] paramTypes, Object[] params, boolean includeNonPublic )
    {
        Object retObj =  null;
        
        // If the parameters have not been set default the value...
        if( params == null ) params = new Object[0];
        if( paramTypes == null ) paramTypes = getTypes( params );
        
        // Get the method reference of the class to call...
        Method method = getClassMethodInternal( methodName, theObject.getClass(), paramTypes, includeNonPublic );
        if(method != null)
        	try
        	{
        		retObj = method.invoke( theObject, params );
        	} 
        	catch( InvocationTargetException ite ) {
            	// Only the method name, class, parameter count and first parameter type are
            	// logged, followed by the target's own exception and its message.
            	StringBuilder message = new StringBuilder(64);
            	message.append("====call method exception, method name ").append( methodName );
            	message.append(" class ").append( theObject.getClass().getName() );
            	message.append(" params length ").append( paramTypes.length );
            	logger.error( message.toString() );
            	if (paramTypes.length > 0) {
            		logger.error("parameter type: " + paramTypes[0]);
            	}
        		logger.error( ite.getTargetException() );
        		logger.error( ite.getTargetException().getMessage() );
        	} 
        	catch( IllegalArgumentException iae ) { logger.error( iae ); }
        	catch( IllegalAccessException iae ) { logger.error( iae );}
        /* Return the results...
		 */ return retObj;
    }
    
    /**
     * Only public methods are searched, because getClassMethod passes includeNonPublic as false.
     * Every invocation failure is swallowed without logging, so a failure cannot be told apart
     * from a null result.
     */
    public static Object callStaticClassMethod( String methodName, Class theClass, Class[] paramTypes, Object[] params )
    {
        Object retObj =  null;
        
        // If the parameters have not been set default the value...
        if( params == null ) params = new Object[0];
        if( paramTypes == null ) paramTypes = getTypes( params );
        
        // Get the method reference of the class to call...
        Method method = getClassMethod( methodName, theClass, paramTypes );
        if( method != null )
         try
        {
               // Since the method is considered static no object reference must
               // be passed.
        	retObj = method.invoke( null, params );
        }
         catch( InvocationTargetException ite ) {}
        	catch( IllegalArgumentException iae ) {}
        	catch( IllegalAccessException iae ) {} 
        /* Return the results...
		 */ return retObj;
    }
    
    /**
     * An unknown class name returns null before any method lookup is attempted.
     */
    public static Object callStaticClassMethod( String methodName, String className, Class[] paramTypes, Object[] params )
    {
        // Get the class reference for the class name provided...
        Class theClass = null;
        try { theClass = Class.forName( className ); }
        catch( ClassNotFoundException cnfe ) { return null; }
        
        // Call the static method...
        return callStaticClassMethod( methodName, theClass, paramTypes, params );
    }
    
    /**
     * Reports a missing class as null instead of throwing ClassNotFoundException.
     */
    public static Class getClass( String className )
    {
        Class retClass = null;
        
        // Retrieve the reference to the class...
        try { retClass = Class.forName( className ); }
        catch( ClassNotFoundException e ) { retClass = null; }
        
        return retClass;
    }
    
    /**
     * Tries the exact public constructor first and falls back to a compatible one only when that
     * lookup fails. The outer catch also covers a null class and returns null.
     */
    public static Constructor getClassConstructor( Class theClass, Class[] paramTypes )
    {
        // Get the class constructor reference...
        Constructor c = null;
        try 
        { 
            try 
            { 
                c = theClass.getConstructor( paramTypes ); 
            } 
            catch(NoSuchMethodException nsme ) 
            { 
                c = null; 
            }
            if( c == null ) 
            {
                c = JavaReflector.getUsableConstructor( theClass, paramTypes );
            }
        } catch( Exception e ) { c = null; };
        return c;
    }
    
    public static Method getClassMethod( String methodName, Class theClass, Class[] paramTypes )
    {
        
        return getClassMethodInternal( methodName, theClass, paramTypes, false );
    }
    
    /**
     * With includeNonPublic the search covers declared methods of every access level up the
     * superclass chain; otherwise it covers public methods only, inherited ones included.
     */
    private static Method getClassMethodInternal( String methodName, Class theClass, Class[] paramTypes, boolean includeNonPublic )
    {
        // Get the method reference for the method to call within the class...
        Method method = null;
        try 
        { 
            if( includeNonPublic )
            {
                method = getDeclaredMethod( methodName, theClass, paramTypes );
            }
            else
            {
                try 
                { 
                    method = theClass.getMethod( methodName, paramTypes ); 
                } 
                catch( NoSuchMethodException nsme ) 
                { 
                    // Compatible-type fallback: for example, a lookup for run(Integer) fails the
                    // exact getMethod but still finds run(int) here.
                    Method [] methods = theClass.getMethods();
                    method = getUsableMethod( methods, methodName, theClass, paramTypes );
                }
            }
        } 
        catch( Exception e ) 
        { 
            method = null; 
        };
        return method;
    } 
    
    /**
     * Runs two passes over the superclass chain: first an exact declared match in each class, then
     * a compatible one. An exact match anywhere in the chain is preferred over a compatible match
     * in a subclass. Interfaces are not searched.
     */
    private static Method getDeclaredMethod( String methodName, Class theClass, Class[] paramTypes )
    {
        // Get the method reference for the method to call within the class...
        Method method = null;
        Class tmpClass = theClass;
        
        while( method == null && tmpClass != null )
        {
            try
            {
                method = tmpClass.getDeclaredMethod( methodName, paramTypes );
            }
            
            catch( NoSuchMethodException nsme )
            {
                // Object's superclass is null, which ends the loop when nothing matched.
                tmpClass = tmpClass.getSuperclass();
            }
        }
        
        if( method == null )
        {
            tmpClass = theClass;
            while( method == null && tmpClass != null )
            {
                // fall back to declared methods with compatible parameter types
                Method [] methods = tmpClass.getDeclaredMethods();
                method = getUsableMethod( methods, methodName, tmpClass, paramTypes );
                
                if( method == null )
                {
                    tmpClass = tmpClass.getSuperclass();
                }
            }
        }
        
        if( method != null )
        {
            // Lets private or protected methods be invoked later without an
            // IllegalAccessException.
            method.setAccessible( true );
        }
        
        return method;
    }   
    
    /**
     * Derives lookup types from the arguments, e.g. {5, "a", null} gives {Integer, String,
     * Object}.
     */
    public static Class[] getTypes( Object[] objs )
    {
        Class[] types = new Class[objs.length];
        for( int i = 0; i < objs.length; i++ )
        {
            if( objs[i] == null ) types[i] = Object.class;
            else types[i] = objs[i].getClass();
        }
        
        return types;
    }
    
    /**
     * Returns the first public constructor whose parameters are compatible. Class.getConstructors
     * guarantees no order, so with several compatible constructors the choice is not fixed.
     */
    private static Constructor getUsableConstructor( Class theClass, Class[] paramTypes )
    {
        Constructor retConstructor = null;
        
        Constructor[] constructors = theClass.getConstructors();
        for( int i = 0; (retConstructor == null) && (i < constructors.length ); i++ )
        {
            Constructor constructor = constructors[i];
            Class[] declParamTypes = constructor.getParameterTypes();

            boolean match = matchParamTypes( declParamTypes, paramTypes );
            
            if( match ) 
            {
                retConstructor = constructor;
            }
        }
        
        return retConstructor;
    }
    
    /**
     * Method names are not compared, so the list should hold only candidates with the wanted name.
     * An exact match returns at once; otherwise the last compatible method in the list wins.
     */
    public static Method getUsableMethod( List methods, Class theClass, Class[] paramTypes )
    {
        // Determine if there is an entry that matches the params...
        Method usableMethod = null;
        for( Iterator iter = methods.iterator(); iter.hasNext(); )
        {
            // Parameter types must match for the requested method...
            Method method = (Method)iter.next();
            Class[] declParamTypes = method.getParameterTypes();
            
            boolean match = matchExactParamTypes( declParamTypes, paramTypes );
            if( match )
            {
                usableMethod = method;
                break;
            }
            
            match = matchParamTypes( declParamTypes, paramTypes );
            if( match )
            {
                usableMethod = method;
            }
        }
        
        return usableMethod;
    }
    
    /**
     * Unlike the List overload, this filters by name and returns the first compatible method in
     * array order, without preferring an exact match.
     */
    private static Method getUsableMethod( Method [] methods, String methodName,  Class theClass, Class[] paramTypes )
    {
        Method retMethod = null;
        int i=0;
        while( retMethod == null && i < methods.length )
        {
            Method method = methods[i];
            boolean match = method.getName().equals( methodName );
            
            if( match )
            {
                // Parameter types must match for the requested method...
                Class[] declParamTypes = method.getParameterTypes();
                
                match = matchParamTypes( declParamTypes, paramTypes );
                if( match )
                {
                    retMethod = method;
                }
            }
            i++;
            
        }
        
        return retMethod;
    }
    
    private static boolean matchExactParamTypes( Class[] declParamTypes, Class[] paramTypes )
    {
        // The length check comes first, so the loop never indexes past either array.
        boolean match = (declParamTypes.length == paramTypes.length);
        for( int i = 0; match && i < paramTypes.length; i++ )
        {
            Class declParamType = declParamTypes[i];
            Class paramType = paramTypes[i];
            
            if( declParamType.isPrimitive() )
            {
                match = matchPrimtype( declParamType, paramType );
            }
            else if( paramType.isPrimitive() )
            {
                match = matchPrimtype( paramType, declParamType );
            }
            else
            {
                // Reference types must be the identical class here; subclasses only match in
                // matchParamTypes.
                match = (declParamType == paramType);
            }
        }
        
        return match;
    }
    
    private static boolean matchParamTypes( Class[] declParamTypes, Class[] paramTypes )
    {
        boolean match = (declParamTypes.length == paramTypes.length);
        for( int i = 0; match && i < paramTypes.length; i++ )
        {
            Class declParamType = declParamTypes[i];
            Class paramType = paramTypes[i];
            
            if( declParamType.isPrimitive() )
            {
                match = matchPrimtype( declParamType, paramType );
            }
            else if( paramType.isPrimitive() )
            {
                match = matchPrimtype( paramType, declParamType );
            }
            else
            {
                // Example: a declared Number accepts an Integer argument, and a declared int
                // accepts Integer through matchPrimtype, but a declared long does not accept
                // Integer, because no widening is done.
                match = declParamType.isAssignableFrom( paramType );
            }
        }
        
        return match;
    }
    
    /**
     * Matches only a primitive with its own wrapper class. void and primitive widening are not
     * handled, and two primitives never match each other here.
     */
    private static boolean matchPrimtype( Class primParam, Class param )
    {
        boolean match = false;
        if( primParam.equals(Long.TYPE) && param.equals(Long.class) ) match = true;
        else if( primParam.equals(Integer.TYPE) && param.equals(Integer.class) ) match = true;
        else if( primParam.equals(Boolean.TYPE) && param.equals(Boolean.class) ) match = true;
        else if( primParam.equals(Short.TYPE) && param.equals(Short.class) ) match = true;
        else if( primParam.equals(Float.TYPE) && param.equals(Float.class) ) match = true;
        else if( primParam.equals(Double.TYPE) && param.equals(Double.class) ) match = true;
        else if( primParam.equals(Byte.TYPE) && param.equals(Byte.class) ) match = true;
        else if( primParam.equals(Character.TYPE) && param.equals(Character.class) ) match = true;
        
        return match;
        
    }
    
    /**
     * Returns the class of a non-empty List's first element, or null for null, non-List and empty
     * input.
     */
    public static Class getComponentType(Object instance) {
    	if(instance == null) return null;
    	Class clazz = null;
    	if(instance instanceof List) {
    		List list = (List) instance;
    		if(list.size()>0) {
    			clazz = list.get(0).getClass();
    		}
    	}
    	return clazz;
    }
    
    public static Class getParentClass(Class clazz) {
    	// Class.getEnclosingClass returns null for a top-level class.
    	return clazz.getEnclosingClass();
    }
}
