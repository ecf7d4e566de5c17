// Stands in for the platform's XML converter of the MultiHeadLayoutBean.
package com.briberia.monako.data.bean.layout;

import com.briberia.monako.data.bean.BeanXmlConverter;

public class MultiHeadLayoutBeanXmlConverter extends BeanXmlConverter<MultiHeadLayoutBean> {
}
