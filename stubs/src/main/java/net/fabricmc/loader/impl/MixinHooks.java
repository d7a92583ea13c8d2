// Stand-in for Mixin at run time: runs the @Inject and @ModifyVariable handlers at a target's point with `this` = the target.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.MethodModel;
import java.lang.classfile.attribute.StackMapTableAttribute;
import java.lang.classfile.instruction.LocalVariable;
import java.lang.classfile.instruction.LocalVariableType;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class MixinHooks {
    private record Handler(Class<?> target, String method, String at, boolean modifies, MethodHandle code) {
    }

    private static final List<Handler> HANDLERS = new ArrayList<>();

    private MixinHooks() {
    }

    /** Loads every @Inject and @ModifyVariable handler of the mixin class: each is copied into a hidden class as a static method whose first parameter is the target. */
    static int apply(Class<?> mixin) throws IOException, ReflectiveOperationException {
        Mixin target = mixin.getAnnotation(Mixin.class);
        if (target == null) {
            throw new IllegalArgumentException(mixin.getName() + " has no @Mixin");
        }
        byte[] bytes;
        try (InputStream in = mixin.getClassLoader().getResourceAsStream(mixin.getName().replace('.', '/') + ".class")) {
            bytes = in.readAllBytes();
        }
        ClassFile files = ClassFile.of(ClassFile.StackMapsOption.GENERATE_STACK_MAPS,
                ClassFile.ClassHierarchyResolverOption.of(ClassHierarchyResolver.ofClassLoading(mixin.getClassLoader())));
        MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(mixin, MethodHandles.lookup());
        List<MethodModel> models = files.parse(bytes).methods();
        int count = 0;
        for (Method method : mixin.getDeclaredMethods()) {
            Inject inject = method.getAnnotation(Inject.class);
            ModifyVariable modify = method.getAnnotation(ModifyVariable.class);
            // Other members such as @Overwrite, @Redirect and @Shadow are skipped; Mixin applies
            // them.
            if (inject == null && modify == null) {
                continue;
            }
            String descriptor = MethodType.methodType(method.getReturnType(), method.getParameterTypes()).descriptorString();
            MethodModel model = models.stream().filter(m -> m.methodName().equalsString(method.getName())
                    && m.methodType().equalsString(descriptor)).findFirst().orElseThrow();
            byte[] copy = files.build(ClassDesc.of(mixin.getName() + "$Handler"), cb -> cb.withMethodBody(method.getName(),
                    model.methodTypeSymbol().insertParameterTypes(0, ConstantDescs.CD_Object),
                    ClassFile.ACC_PUBLIC | ClassFile.ACC_STATIC,
                    code -> model.code().orElseThrow().forEach(e -> {
                        if (!(e instanceof LocalVariable || e instanceof LocalVariableType || e instanceof StackMapTableAttribute)) {
                            code.with(e);
                        }
                    })));
            MethodHandles.Lookup hidden = lookup.defineHiddenClass(copy, true, MethodHandles.Lookup.ClassOption.NESTMATE);
            MethodHandle handle = hidden.unreflect(hidden.lookupClass().getDeclaredMethods()[0]);
            HANDLERS.add(inject != null ? new Handler(target.value(), inject.method(), inject.at().value(), false, handle)
                    : new Handler(target.value(), modify.method(), modify.at().value(), true, handle));
            count++;
        }
        return count;
    }

    /** Runs the handlers injected into the target's `method` at `at`. */
    public static void fire(Object target, String method, String at) {
        CallbackInfo callback = new CallbackInfo();
        for (Handler h : HANDLERS) {
            // Only the @At value is matched, not its target or ordinal; a cancel on the
            // CallbackInfo is ignored, though Mixin returns from the target.
            if (!h.modifies() && h.target().isInstance(target) && h.method().equals(method) && h.at().equals(at)) {
                try {
                    // Unlike Mixin, handlers get none of the target's arguments, and their
                    // exceptions come out wrapped.
                    h.code().invoke(target, callback);
                } catch (Throwable t) {
                    throw new IllegalStateException("mixin handler for " + method + " at " + at + " failed", t);
                }
            }
        }
    }

    /**
     * Runs the @ModifyVariable handlers at the point, each on the value the last one returned; a handler gets the value, then as
     * many of the target method's arguments (args, in their order) as it has parameters left.
     */
    @SuppressWarnings("unchecked")
    public static <V> V modifyVariable(Object target, String method, String at, V value, Object... args) {
        for (Handler h : HANDLERS) {
            if (h.modifies() && h.target().isInstance(target) && h.method().equals(method) && h.at().equals(at)) {
                Object[] call = new Object[h.code().type().parameterCount()];
                call[0] = target;
                call[1] = value;
                System.arraycopy(args, 0, call, 2, call.length - 2);
                try {
                    value = (V) h.code().invokeWithArguments(call);
                } catch (Throwable t) {
                    throw new IllegalStateException("mixin handler for " + method + " at " + at + " failed", t);
                }
            }
        }
        return value;
    }
}
