/*
 * Converts parameter strings to UnresolvedCommitDescriptor using
 * UnresolvedCommitDescriptorUtils.parseCommit. The parser reports bad input as
 * BadRequestException, and that exception is rewrapped so it passes through GenericConverterBase
 * like every other converter's failure.
 */
package org.solmerio.engine.service.api.provider;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;

/**
 * {@link ParamConverterProvider} implementation for our {@link UnresolvedCommitDescriptor} type.
 */
@Provider
public class UnresolvedCommitDescriptorConverterProvider implements ParamConverterProvider {

	@Override
	@SuppressWarnings("unchecked")
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// Also matches parameters declared as a supertype of UnresolvedCommitDescriptor, such as
		// Object.
		if (rawType.isAssignableFrom(UnresolvedCommitDescriptor.class)) {
			return (ParamConverter<P>) new UnresolvedCommitDescriptorConverter(annotations);
		}
		return null;
	}

	/**
	 * Helper class to convert from String to UnresolvedCommitDescriptor.
	 */
	private static class UnresolvedCommitDescriptorConverter
			extends GenericConverterBase<UnresolvedCommitDescriptor> {

		private UnresolvedCommitDescriptorConverter(Annotation[] annotations) {
			super(annotations, UnresolvedCommitDescriptorConverter::convert);
		}

		private static UnresolvedCommitDescriptor convert(String s) throws InvalidValueException {
			// There is no empty check here, so null or empty text goes to parseCommit and its
			// behaviour decides the result.
			try {
				return UnresolvedCommitDescriptorUtils.parseCommit(s);
			} catch (BadRequestException e) {
				// Rewrapping lets GenericConverterBase rethrow a BadRequestException whose message
				// also names the parameter and the raw value; for parameter "commit" with value
				// "x" the client sees "commit x is invalid: " followed by the parser's message.
				throw new InvalidValueException(e.getMessage(), e);
			}
		}
	}

}
