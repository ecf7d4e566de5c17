// Stands in for the platform's XML converter of the HeadLessLayoutBean.
package com.briberia.monako.data.bean.layout;

import com.briberia.monako.data.bean.BeanXmlConverter;

public class HeadLessLayoutBeanXmlConverter extends BeanXmlConverter<HeadLessLayoutBean> {
}
