package com.jetbrains.dotTrace;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

// Resolves classes, fields and methods by their encoded references and links invokedynamic
// call sites to method handles.
public class CallSiteLinker {

    private static final Object[] constants;
    private static final String[] decodedStrings;
    private static final String[] encrypted;
    private static final String[] decoded;

    /**
     * decodeCachedString yields a slot shared by constants and decodedStrings. A slot still
     * holding a String is unresolved and is replaced by the Class on first use.
     */
    private static Class resolveClass(long a, long s) {
        int i = decodeCachedString(a, s);
        Class c;
        Object constant = constants[i];
        try {
            if (constant instanceof String) {
                c = Class.forName(decodedStrings[i]);
                constants[i] = c;
                return c;
            }
        } catch (Exception ex) {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new RuntimeException(ex.toString());
        }
        c = (Class) constant;
        return c;
    }

    private static Field findDeclaredField(Class cls, String name, Class type) {
        Field[] fields = cls.getDeclaredFields();
        for (Field field : fields) {
            if (!field.getName().equals(name)) {
                continue;
            }
            Class fieldType = field.getType();
            // Types are compared by identity, so only an exact match counts; a subtype or
            // supertype does not.
            if (fieldType != type) {
                continue;
            }
            return field;
        }
        return null;
    }

    private static Field findFieldDeep(Class cls, String name, Class type) {
        Field field = findDeclaredField(cls, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findFieldDeep(interfaces[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * A resolved Field replaces the String in its slot, so later calls skip parsing and the
     * search.
     */
    public static Field resolveField(long a, long s) {
        int i = decodeCachedString(a, s);
        Object constant = constants[i];
        if (!(constant instanceof String)) {
            return (Field) constant;
        }
        // Encoded as: owner class key (base 36), '\b', field name, '\b', field type key (base 36)
        String encoded = decodedStrings[i];
        int j = 0;
        int k = encoded.indexOf(8);
        Class cls = resolveClass(Long.parseLong(encoded.substring(j, k), 36), 0);
        j = k + 1;
        k = encoded.indexOf(8, j);
        String fieldName = encoded.substring(j, k);
        j = k + 1;
        Class fieldType = resolveClass(Long.parseLong(encoded.substring(j), 36), 0);
        Class older_cls = cls;
        Field field;
        while (true) {
            // Order at each level: the class's own fields, then its interfaces recursively, then
            // the superclass.
            field = findDeclaredField(cls, fieldName, fieldType);
            if (field != null) {
                constants[i] = field;
                return field;
            }
            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int idx = 0; idx < interfaces.length; idx++) {
                    field = findFieldDeep(interfaces[idx], fieldName, fieldType);
                    if (field != null) {
                        constants[i] = field;
                        return field;
                    }
                }
            }
            // The loop ends only after java.lang.Object itself has been searched.
            if (cls.getName().equals("java.lang.Object")) break;
            cls = cls.getSuperclass();
            // When there is no superclass, the walk continues from the class resolved by this
            // fixed key instead of stopping.
            if (cls == null) cls = resolveClass(1591968308119328L, 0);
        }
        StringBuffer buf = new StringBuffer();
        buf.append("NoSuchFieldException in ").append(older_cls.getName()).append(' ')
           .append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(buf.toString());
    }

    private static Method findDeclaredMethod(Class cls, String name, Class returnType, int paramCount, Class[] arrayOfClass) {
        Method[] methods = cls.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(name)) {
                continue;
            }
            // The return type and each parameter type must match exactly; there is no widening or
            // overload resolution.
            if (method.getReturnType() != returnType) {
                continue;
            }
            Class[] argTypes = method.getParameterTypes();
            if (argTypes.length != paramCount) {
                continue;
            }
            int k;
            for (k = 0; k < paramCount; k++) {
                if (argTypes[k] != arrayOfClass[k]) {
                    break;
                }
            }
            if (k != paramCount) {
                continue;
            }
            return method;
        }
        return null;
    }

    private static Method findMethodDeep(Class cls, String name, Class returnType, int paramCount, Class[] arrayOfClass) {
        Method method =
            findDeclaredMethod(cls, name, returnType, paramCount, arrayOfClass);
        if (method != null) {
            return method;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method =
                    findMethodDeep(interfaces[i], name, returnType, paramCount,
                                   arrayOfClass);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * A resolved Method is cached in its slot the same way as fields.
     */
    public static Method resolveMethod(long a, long s) {
        int i = decodeCachedString(a, s);
        Object constant = constants[i];
        if (!(constant instanceof String)) {
            return (Method) constant;
        }
        // Encoded as: owner class key, '\b', method name, then '\b'-terminated class keys
        // for each parameter followed by the return type
        String encoded = decodedStrings[i];
        int j = 0;
        int k = encoded.indexOf(8);
        Class cls = resolveClass(Long.parseLong(encoded.substring(j, k), 36), 0);
        j = k + 1;
        k = encoded.indexOf(8, j);
        String methodName = encoded.substring(j, k);
        // This counts the '\b' terminators after the name. For "K\bm\bA\bB\bR\b" the count is 3:
        // two parameters and a return type. Every key, including the last, needs a trailing '\b'
        // or it is not counted.
        j = k;
        int paramCount = -1;
        do {
            ++paramCount;
            ++j;
        } while ((j = encoded.indexOf(8, j)) > -1);
        Class[] argTypes = new Class[paramCount - 1];
        Class returnType = null;
        j = k + 1;
        for (int idx = 0; idx < paramCount; idx++) {
            k = encoded.indexOf(8, j);
            // Every key is resolved into returnType, so after the loop it holds the last key,
            // which is the return type.
            returnType = resolveClass(Long.parseLong(encoded.substring(j, k), 36), 0);
            if (idx < paramCount - 1) {
                argTypes[idx] = returnType;
            }
            j = k + 1;
        }
        Method method = null;
        Class older_cls = cls;
        // First pass: only declared methods up the superclass chain, so a class method takes
        // precedence over any interface method.
        while (true) {
            method = findDeclaredMethod(cls, methodName, returnType, 
                paramCount - 1, argTypes);
            if (method != null) {
                constants[i] = method;
                return method;
            }
            if (cls.getName().equals("java.lang.Object")) {
                break;
            }
            cls = cls.getSuperclass();
            if (cls == null) {
                resolveClass(1591968308119328L, 0);
                break;
            }
        }
        // Second pass: starting again at the owner, search the interfaces of each class up to
        // java.lang.Object.
        cls = older_cls;
        while (true) {
            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int idx = 0; idx < interfaces.length; 
                     idx++) {
                    method =
                        findMethodDeep(interfaces[idx], methodName, returnType,
                                       paramCount - 1, argTypes);
                    if (method != null) {
                        constants[i] = method;
                        return method;
                    }
                }
            }
            if (cls.getName().equals("java.lang.Object")) break;
            cls = cls.getSuperclass();
            if (cls == null) cls = resolveClass(1591968308119328L, 0);
        }
        StringBuffer buf = new StringBuffer();
        buf.append("NoSuchMethodException in ").append(older_cls.getName())
                .append(' ').append(returnType.getName()).append(' ').append(methodName)
                .append('(');
        for (j = 0; j < paramCount - 1; j++) {
            buf.append(argTypes[j].getName());
            if (j + 1 < paramCount - 1) {
                buf.append(", ");
            }
        }
        buf.append(')');
        throw new RuntimeException(buf.toString());
    }

    public static MethodHandle createHandle(MethodHandles.Lookup lookup,
                                            MutableCallSite callSite,
                                            String encodedKind, MethodType methodType,
                                            long a, long b) {
        // Only the first character selects the kind. Four characters mean field access, 'Z' means
        // virtual, 'ä' means static, and any other character means special invocation.
        char kind = encodedKind.charAt(0);
        MethodHandle methodHandle = null;
        Field field = null;
        Method method = null;
        try {
            if (kind == 'Å' || kind == 'k' || kind == 'É' ||
                kind == 'æ') {
                field =
                        resolveField(a, b);
                Class<?> fieldClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == 'Å') {
                    methodHandle =
                        lookup.findGetter(fieldClass, fieldName, fieldType);
                } else
                if (kind == 'k') {
                    methodHandle =
                        lookup.findSetter(fieldClass, fieldName, fieldType);
                } else
                if (kind == 'É') {
                    methodHandle =
                        lookup.findStaticGetter(fieldClass, fieldName, fieldType);
                } else {
                    methodHandle =
                        lookup.findStaticSetter(fieldClass, fieldName, fieldType);
                }
            } else {
                method =
                    resolveMethod(a, b);
                Class methodOwner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType type =
                    MethodType.methodType(method.getReturnType(),
                                          method.getParameterTypes());
                if (kind == 'Z') {
                    methodHandle =
                        lookup.findVirtual(methodOwner, methodName, type);
                } else if (kind == 'ä') {
                    methodHandle =
                        lookup.findStatic(methodOwner, methodName, type);
                } else {
                    // The declaring class is passed as the special caller, so the lookup must have
                    // private access to it.
                    methodHandle =
                        lookup.findSpecial(methodOwner, methodName, type,
                                           methodOwner);
                }
            }
            // Two long parameters are inserted at the end of the resolved handle so its arity
            // matches the call site, whose last two arguments are the lookup keys.
            return MethodHandles.dropArguments(methodHandle,
                                               methodType.parameterCount() -
                                               2, long.class,
                                               long.class);
        } catch (Exception ex) {
            // The message names the member that was resolved before the failure, or " null " if
            // resolution itself failed.
            StringBuilder builder = new StringBuilder();
            builder.append(ex.getClass().getName()).append(" : ").append(
                field != null ? field.toString() :
                    method != null ? method.toString() :
                    " null ").append(" : ").append(ex.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    public static Object linkAndInvoke(MethodHandles.Lookup lookup,
                                       MutableCallSite callSite,
                                       String encodedKind, MethodType methodType,
                                       Object[] args) throws Throwable {
        // The call-site signature ends with two long keys; they are read from the last two slots,
        // so args must hold at least two elements.
        int i = args.length - 2;
        long fileId = (Long) args[i];
        i++;
        long lineId = (Long) args[i];
        MethodHandle methodHandle =
            createHandle(lookup, callSite, encodedKind, methodType, fileId,
                         lineId);
        MethodHandle castMethodHandle =
            MethodHandles.explicitCastArguments(methodHandle,
                                                methodType);
        // Later calls through this site go straight to the resolved handle. Only this first call
        // takes the slow path.
        callSite.setTarget(castMethodHandle);
        // The uncast handle is spread over all args, including the two trailing keys, which the
        // handle ignores through dropArguments.
        return methodHandle.asSpreader(Object[].class, args.length).invoke(args);
    }

    public static CallSite bootstrap(MethodHandles.Lookup lookup,
                                     String encodedKind, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            MethodHandle bootstrapBinder = handleProvider();
            // The first target gathers every call argument into one Object[] and passes it after
            // the four bound leading arguments.
            MethodHandle binder = bootstrapBinder.asCollector(Object[].class, methodType.parameterCount());
            MethodHandle bound = MethodHandles.insertArguments(binder, 0, lookup, callSite, encodedKind, methodType);
            MethodHandle castBound = MethodHandles.explicitCastArguments(bound, methodType);
            callSite.setTarget(castBound);
            return callSite;
        } catch (Exception ex) {
            // The original exception is kept as the cause together with the kind and the call-site
            // type.
            throw new RuntimeException("com/jetbrains/dotTrace/e" + " : " + encodedKind + " : " + methodType.toString(), ex);
        }
    }
}
