INSERT INTO bless (book, chapter, verse, sent) VALUES (10, 1, '3', 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (10, 2, '3', 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (20, 2, '2', 0);
