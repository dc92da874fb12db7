package net.miralio.frame.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// RetentionPolicy.RUNTIME :定义注解的生命期，在运行时有效，一般被JVM读取也放进DAlvic VM。
@Retention(RetentionPolicy.RUNTIME)
// ElementType.FIELD: 表示注解是针对成员的，也就是成员身上写Annotation 	TYPE   FIELD     METHOD    PARAMETER
@Target(ElementType.FIELD)
public @interface Select {

	/**
	 * 没被选中
	 * 
	 * @return
	 */
	public String noSelected() default "";

	/**
	 * 被选中
	 * 
	 * @return
	 */
	public String selected();
}
