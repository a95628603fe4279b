(: Calls the three xgen functions; run it with saxon-config.xml as the README shows. :)
declare namespace xgen = "http://www.ixnotec.de/de/xgenerator/framework/1/library";
declare namespace output = "http://www.w3.org/2010/xslt-xquery-serialization";
declare option output:method "text";

let $schema := resolve-uri('order.rng', static-base-uri())
let $entry := parse-xml('<entry label="Total amount" size="14"/>')/entry
return string-join((
    'valid order: ' || (xgen:relaxng-instance-errors($schema, '<order id="1"><item>Pen&amp;nbsp;blue</item></order>'), '()')[1],
    'order without id: ' || xgen:relaxng-instance-errors($schema, '<order><item>Pen</item></order>'),
    'width of "Total amount", SansSerif 14: ' || xgen:awt-text-width($entry/@label, 'SansSerif', 0, $entry/@size),
    'compile p:a with p declared: ' || (xgen:xpath2-check-for-compile-errors('p:a', ('p', 'urn:x')), '()')[1],
    'compile p:a without: ' || xgen:xpath2-check-for-compile-errors('p:a', ())
), '&#10;')
