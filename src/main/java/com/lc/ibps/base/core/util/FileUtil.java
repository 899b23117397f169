/*
 * Loads a classpath resource as one UTF-8 string, and try-with-resources closes the stream even
 * when reading fails.
 */
package com.lc.ibps.base.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StreamUtils;

/**
 * <pre>
 * 描述：文件工具类
 * </pre>
 */
public class FileUtil {

	private FileUtil() {
	}

	/**
	 * 读取类路径下的文件内容（UTF-8），文件不存在时抛出异常
	 */
	public static String readByClassPath(String path) throws IOException {
		// A missing resource throws FileNotFoundException, which is a subtype of IOException.
		try (InputStream in = new ClassPathResource(path).getInputStream()) {
			return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
		}
	}
}
